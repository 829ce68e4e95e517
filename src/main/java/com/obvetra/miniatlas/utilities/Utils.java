/*
 * Static helpers for the app: finding content files under the app's external files directory,
 * seeding them from bundled assets, drawing views and video frames into images, unpacking a zipped
 * database, opening documents through view intents, and small UI and formatting helpers. Most file
 * getters share one path: build a name from a string resource (unaliasing the page index or adding
 * a density suffix), call openExternalFile, and if the file is missing and no downloads are
 * recorded, call createAllParentDirectories, then copyFileOrDir, then reopen. The banner and ad
 * helpers read and advance counters on the DataModel singleton. The static sSplashActivity must be
 * assigned before resetProfessionalStatus can restart the app.
 */
package com.obvetra.miniatlas.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.SplashActivity;
import com.obvetra.miniatlas.data.DataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Declared abstract so it is never instantiated; every member is static and is called through the
 * class name.
 */
public abstract class Utils {

    /**
     * Used only by the Log calls in RenderNormalViewToBitmap and unaliasArticleIndexIfNecessary;
     * other log calls pass the literal tags "Utils" or "tag".
     */
    public static final String TAG = "XMINIATLAS.Utils";

    /**
     * Serves as a char count in readInputStream and as a byte count in copyFile and
     * writeInputStreamToStorage.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Class of the splash activity, needed to force restart when resetting the app.
     */
    public static Class<? extends SplashActivity> sSplashActivity;

    public enum AdType {
        BOOK,
        CHAPTER,
        DEFAULT
    };

    /**
     * Clears every WebView cookie and then reports completion. The callback always receives true,
     * and a null callback is allowed.
     */
    @SuppressWarnings("deprecation")
	public static void clearCookiesAsync(Context context, final AmazonS3Utils.IOperationCompleted operationCompleted) {
        // CookieSyncManager has to exist before CookieManager is used on releases before API 21.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 removal is asynchronous, and the callback runs only when the platform
        // reports it done; the reported Boolean is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
				public void onReceiveValue(Boolean value) {
                    if (operationCompleted != null) {
                        operationCompleted.run(true);
                    }
                }
            });
        } else {
            // The legacy call is synchronous, so the callback runs at once on the calling thread.
            cookieManager.removeAllCookie();
            if (operationCompleted != null) {
                operationCompleted.run(true);
            }
        }
    }

    /**
     * Returns the video frame nearest to the given time as a Bitmap, or null if opening or
     * decoding fails. The retriever is released and the stream closed in every case, and errors
     * during that cleanup are ignored.
     */
    public static Bitmap RenderVideoFrameToBitmap_deprecated(Uri path, long microseconds) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path.toString());
            retriever.setDataSource(inputStream.getFD());
            // The single-argument getFrameAtTime takes microseconds and picks a sync frame near
            // that time rather than the exact frame.
            bitmap = retriever.getFrameAtTime(microseconds);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
                if (inputStream != null) inputStream.close();
            } catch (RuntimeException | IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }


    /**
     * TextureView holds its content in a GPU texture, so the normal drawing-cache path cannot
     * capture it; getBitmap copies the current frame at the view's size.
     */
    private static Bitmap RenderTextureViewToBitmap(TextureView view) {
        return view.getBitmap();
    }


    /**
     * Captures a regular view at its natural size through the drawing cache, or returns null if
     * any step throws. The view is measured with UNSPECIFIED specs and then laid out at the
     * origin, so a view that has never been attached still gets a nonzero size.
     */
    @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Bitmap RenderNormalViewToBitmap(View view) {
        Bitmap screenShot = null;
        try {
            // UNSPECIFIED lets the view report the size its content wants, with no bound from a
            // parent.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            int viewWidth = view.getMeasuredWidth();
            int viewHeight = view.getMeasuredHeight();
            Log.d(TAG, "RenderViewToBitmap() View is width=" + view.getWidth() + " height=" + view.getHeight());
            view.setDrawingCacheEnabled(true);
            view.layout(0, 0, viewWidth, viewHeight);
            view.buildDrawingCache();
            // The cache is copied because turning the drawing cache off below destroys the cached
            // bitmap.
            screenShot = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenShot;
    }

    /**
     * Writes the bitmap as PNG into the external cache directory and always returns that File,
     * even when compressing failed. A null bitmap ends in the catch and leaves an empty file, so
     * callers that care must check the file's length.
     */
    public static File WriteBitmapToPngFileImage(Context context, Bitmap bitmap, String pngfilename) {
        FileOutputStream fileOutputStream = null;
        // This goes to the cache directory, not getExternalFilesDir, so the system may clear these
        // images.
        File videoCacheFile = new File(context.getExternalCacheDir(), pngfilename);
        try {
            fileOutputStream = new FileOutputStream(videoCacheFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return videoCacheFile;
    }

    /**
     * Draws the view to a bitmap and saves it as a PNG through WriteBitmapToPngFileImage. Null
     * comes back only when something throws here, for example a ClassCastException when
     * isMediaPlayer is true but the view is not a TextureView.
     */
    public static File RenderViewToPngFileImage(Context context, View view,
                                                String pngfilename, boolean isMediaPlayer) {
        File resultFile = null;
        try {
            Bitmap mediaBitmap;
            // Video shown in a TextureView needs getBitmap; every other view goes through the
            // drawing cache.
            if (isMediaPlayer) {
                mediaBitmap = RenderTextureViewToBitmap((TextureView) view);
            } else {
                mediaBitmap = RenderNormalViewToBitmap(view);
            }
            resultFile = WriteBitmapToPngFileImage(context, mediaBitmap, pngfilename);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultFile;
    }

    /**
     * Builds a 14-digit timestamp in the default time zone: four digits of year, then two each for
     * month, day, hour (24-hour clock), minute and second, so these strings sort in time order.
     */
    public static String formatDate(Date date) {
        DateFormat dateformat = new DateFormat();
        return dateformat.format("yyyyMMddHHmmss", date).toString();
    }

    /**
     * The 720dp smallest-width threshold separates large tablets, and rotation does not change the
     * smallest width.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    /**
     * 600dp is the smaller threshold; any screen that passes isTablet passes this one too.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean isTablet7(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density must be strictly above 2, so a tablet at exactly 2.0 gets "" and one at 3.0 gets
        // "@2x".
        if (isTablet7(context) || isTablet(context)) {
            return (metrics.density > 2) ? "@2x" : "";
        } else {
            return "";
        }
    }

    /**
     * applyDimension multiplies by the display's density, so 16dp on a density-3.0 screen gives
     * 48.0 pixels.
     */
    public static float dpToPixel(float dips, Context c) {
        Resources r = c.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                r.getDisplayMetrics());
        return px;
    }

    /**
     * Returns the raw resource's text, or "" when reading throws IOException. A missing id throws
     * Resources.NotFoundException from openRawResource, which is not caught here.
     */
    public static String readRawFile(Context context, int rawResourceId) {
        String contents = "";
        try {
            InputStream inputStream = context.getResources().openRawResource(rawResourceId);
            try {
                contents = readInputStream(context, inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
        }
        return contents;
    }

    /*
     * Read the contents of a file input stream and return it as a string.
     */
    public static String readInputStream(final Context context, final InputStream inputStream) throws IOException {

        final Reader reader = new InputStreamReader(inputStream);
        try {
            final char[] buffer = new char[BUFFER_SIZE];
            final StringBuffer string = new StringBuffer();
            int readSize;
            // The loop ends when read returns -1 at end of stream. Only the filled part of the
            // buffer is appended, so a short last read adds no stale characters, and the text is
            // decoded with the platform default charset.
            do {
                readSize = reader.read(buffer);
                if (readSize > 0) {
                    string.append(buffer, 0, readSize);
                }
            } while (readSize > 0);
            return string.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Looks up the raw resource by name in R's package. For an unknown name getIdentifier returns
     * 0, and the int overload then throws NotFoundException.
     */
    public static String readRawFile(Context context, String rawResourceName)
    {
        int rawResourceId = context.getResources().getIdentifier(rawResourceName,
                "raw",
                R.class.getPackage().getName());
        return readRawFile(context, rawResourceId);
    }

    /**
     * Reads the stream line by line and adds "\n" after every line, including the last one. This
     * also turns "\r\n" endings into "\n": the input "a\r\nb" gives "a\nb\n". An empty stream
     * gives "", and the stream is closed at the end.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Removes the named file from the external cache directory. Whether the delete succeeded is
     * not reported, and a missing file is not an error.
     */
    public static void deleteFileInCache(Context context, String filename) {
        File file = new File(context.getExternalCacheDir().getAbsolutePath(), filename);
        file.delete();
    }

    /**
     * Returns the cached file's text through convertStreamToString, so it ends with "\n". Any
     * failure, such as a missing file, is logged and gives "".
     */
    public static String readFileInCacheToString(Context context, String filename) {
        String fileAsString = "";
        try {
            File file = new File(context.getExternalCacheDir().getAbsolutePath(), filename);
            FileInputStream fin = new FileInputStream(file);
            try {
                fileAsString = convertStreamToString(fin);
            } finally {
                fin.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileAsString;
    }

    /**
     * Returns the drawable id for "image_<articleIndex>". Callers must handle two values: -1 for a
     * null context and 0 when no drawable has that name.
     */
    public static int getImageResource(Context context, int articleIndex) {
        return context == null ? -1 : context.getResources().getIdentifier("image_" + articleIndex, "drawable",
                R.class.getPackage().getName());
    }

    /**
     * Finds the image for an article page. It returns null for a null context, for unavailable
     * storage, or when the file is missing and downloads are recorded. After an asset copy the
     * File is returned without an exists check, so it may name a missing file.
     */
    public static File getImageFile(Context context, int articleIndex, int pageIndex) {
        File file = null;
        if (context != null) {
            // Alias page numbers are mapped back to real pages before the name is built, so
            // aliases share the real page's file.
            pageIndex = unaliasArticleIndexIfNecessary(context, pageIndex);
            String filename = context.getString(R.string.AmazonImageBaseName,
                    articleIndex, pageIndex, context.getString(R.string.AmazonSufix));
            file = openExternalFile(context, filename);
            if (file == null || !file.exists()) {
                // Once any download is recorded in SharedPreferencesUtils, the bundled assets are
                // no longer used as a fallback; a missing file then gives null.
                if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                    return null;
                }
                Log.d("Utils", "Getting the image from assets: " + filename);
                // The parent directories are made first because the FileOutputStream in copyFile
                // does not create them.
                createAllParentDirectories(filename, context);
                // The same relative name is used as the asset path, so the asset tree must match
                // the external layout; copyFile skips the write when the destination already
                // exists.
                copyFileOrDir(filename, context);
                file = openExternalFile(context, filename);
                if (file == null) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Same lookup as getImageFile, but the name comes from the chapter pattern and carries the
     * density suffix. There is no null-context guard, and the result may name a missing file.
     */
    public static File getChapterFile(Context context, int stringId) {
        File file = null;
        String filename = String.format(context.getString(R.string.AmazonChapterBaseName),
                stringId, context.getString(R.string.AmazonSufix));
        filename = formatSizeImage(context, filename);
        file = openExternalFile(context, filename);
        if (file == null || !file.exists()) {
            if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                return null;
            }
            Log.d("Utils", "Getting the image from assets: " + filename);
            createAllParentDirectories(filename, context);
            copyFileOrDir(filename, context);
            file = openExternalFile(context, filename);
            if (file == null) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Same lookup for a book cover with the density suffix. Unlike getChapterFile, the final check
     * means the result is either null or a file that exists.
     */
    public static File getBookFile(Context context, int bookIndex) {
        File file = null;
        String filename = String.format(context.getString(R.string.AmazonBookBaseName),
                bookIndex, context.getString(R.string.AmazonSufix));
        filename = formatSizeImage(context, filename);
        file = openExternalFile(context, filename);
        if (file == null || !file.exists()) {
            if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                return null;
            }
            Log.d("Utils", "Getting the image from assets: " + filename);
            createAllParentDirectories(filename, context);
            copyFileOrDir(filename, context);
            file = openExternalFile(context, filename);
            if (file == null) {
                file = null;
            } else {
                // A File can be non-null yet absent when the asset copy failed or no such asset
                // exists; this turns that case into null.
                if (file != null && !file.exists()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Formats the logo name with only the suffix argument, adds the density suffix and then
     * follows the same fallback. The result may name a missing file.
     */
    public static File getLogoFile(Context context) {
        File file = null;
        String filename = String.format(context.getString(R.string.LOGO_IMAGE_FILE), context.getString(R.string.AmazonSufix));
        filename = formatSizeImage(context, filename);
        file = openExternalFile(context, filename);
        if (file == null || !file.exists()) {
            if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                return null;
            }
            Log.d("Utils", "Getting the image from assets: " + filename);
            createAllParentDirectories(filename, context);
            copyFileOrDir(filename, context);
            file = openExternalFile(context, filename);
            if (file == null) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Inserts the density suffix before the last dot of the whole path, so a dot in a directory
     * name does not matter. The name must contain a dot, because substring(0, -1) throws.
     */
    private static String formatSizeImage(Context context, String filename) {
        int pointPosition = filename.lastIndexOf(".");
        String imageNameWithDensity = filename.substring(0, pointPosition) +
                Utils.getImageSize(context) +
                filename.substring(pointPosition);
        return imageNameWithDensity;
    }

    /**
     * Shows a dialog with a title, a message and one positive button. cancelable decides whether
     * back or an outside tap dismisses it. A null listener still lets the button close the dialog,
     * and the context must be able to host a window, such as an Activity.
     */
    public static void showOkDialog(Context context, String title, String errorMessage, String okButtonTitle,
                                    boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(errorMessage).setTitle(title);
        b.setMessage(errorMessage);
        b.setCancelable(cancelable);
        b.setPositiveButton(okButtonTitle, onClickListener);
        b.show();
    }

    /**
     * Finds an article page's PDF with the page unaliased first, following the same fallback as
     * getImageFile. There is no null-context guard, and the result may name a missing file.
     */
    public static File getPDFFile(Context context, int index, int pageIndex) {
        File file = null;
        pageIndex = unaliasArticleIndexIfNecessary(context, pageIndex);
        String filename = context.getString(R.string.AmazonPDFBaseName,
                index, pageIndex, context.getString(R.string.AmazonSufix));
        file = openExternalFile(context, filename);
        if (file == null || !file.exists()) {
            if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                return null;
            }
            Log.d("Utils", "Getting the PDF file from assets: " + filename);
            createAllParentDirectories(filename, context);
            copyFileOrDir(filename, context);
            file = openExternalFile(context, filename);
            if (file == null) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Looks in the "logolink/" subdirectory under the given name. The final check means the result
     * is null or an existing file.
     */
    public static File getLogolinkPDF(Context context, String pdfLogolink) {
        File file = null;
        String filename = "logolink/" + pdfLogolink;
        file = openExternalFile(context, filename);
        if (file == null || !file.exists()) {
            if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                return null;
            }
            Log.d("Utils", "Getting the logo link PDF from assets: " + filename);
            createAllParentDirectories(filename, context);
            copyFileOrDir(filename, context);
            file = openExternalFile(context, filename);
            if (file == null) {
                file = null;
            } else {
                if (file != null && !file.exists()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * Returns the drawable id for "image_<articleIndex>_low", or 0 when there is none. Unlike
     * getImageResource, a null context is not mapped to -1.
     */
    public static int getImageLowResource(Context context, int articleIndex) {
        return context.getResources().getIdentifier("image_" + articleIndex + "_" + "low", "drawable",
                R.class.getPackage().getName());
    }

    /**
     * Low-resolution page image, found like getImageFile with the page unaliased. The final exists
     * check means the result is null or an existing file.
     */
    public static File getImageLowFile(Context context, int articleIndex, int pageIndex) {
        File file = null;
        pageIndex = unaliasArticleIndexIfNecessary(context, pageIndex);
        String filename = String.format(context.getString(R.string.AmazonImageLowBaseName),
                articleIndex, pageIndex, context.getString(R.string.AmazonSufix));
        file = openExternalFile(context, filename);
        if (file == null || !file.exists()) {
            if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                return null;
            }
            Log.d("Utils", "Getting the image from assets: " + filename);
            createAllParentDirectories(filename, context);
            copyFileOrDir(filename, context);
            file = openExternalFile(context, filename);
            if (file == null) {
                file = null;
            } else {
                if (file != null && !file.exists()) {
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * An index is an alias when it is at or above ARTICLE_ALIAS_BASE_NUMBER; everything below is a
     * real page number.
     */
    public static boolean isAliasArticleIndex(Context context, int index) {
        return index >= context.getResources().getInteger(R.integer.ARTICLE_ALIAS_BASE_NUMBER);
    }

    /**
     * Maps an alias index back to a page. With sample bases of 1000 for ARTICLE_ALIAS_BASE_NUMBER
     * and 10000 for ARTICLE_MULTIPLE_ALIAS_BASE_NUMBER, 1005 gives 1005 % 1000 = 5, and 10052 is
     * first cut to 1005 and then also gives 5. Indexes below the alias base come back unchanged.
     */
    public static int unaliasArticleIndexIfNecessary(Context context, int index) {
        if (isAliasArticleIndex(context, index)) {
            int realIndex = index;
            // The comparison is strict, so an index exactly equal to the multiple-alias base is
            // not divided by 10.
            if (index > context.getResources().getInteger(R.integer.ARTICLE_MULTIPLE_ALIAS_BASE_NUMBER)) {
                realIndex = realIndex / 10;
            }
            // Multiple aliases carry an extra trailing digit; the real page is what remains
            // modulo the alias base number:
            int realPage = realIndex % context.getResources().getInteger(R.integer.ARTICLE_ALIAS_BASE_NUMBER);
            Log.d(TAG, "Alias = " + index + " Page = " + realPage);
            return realPage;
        }
        return index;
    }

    /**
     * Returns the raw resource id for "pdf_<articleIndex>", or 0 when there is none.
     */
    public static int getPDFResource(Context context, int articleIndex) {
        return context.getResources().getIdentifier("pdf_" + articleIndex, "raw",
                R.class.getPackage().getName());
    }

    /**
     * Finds an article page's video with the same unaliasing and asset fallback as getImageFile.
     * The result may name a missing file.
     */
    public static File getVideoFile(Context context, int articleIndex, int pageIndex) {
        File file = null;
        pageIndex = unaliasArticleIndexIfNecessary(context, pageIndex);
        String filename = context.getString(R.string.AmazonVideoBaseName,
                articleIndex, pageIndex, context.getString(R.string.AmazonSufix));
        file = openExternalFile(context, filename);
        if (file == null || !file.exists()) {
            if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                return null;
            }
            Log.d("Utils", "Getting the video from assets: " + filename);
            createAllParentDirectories(filename, context);
            copyFileOrDir(filename, context);
            file = openExternalFile(context, filename);
            if (file == null) {
                file = null;
            }
        }
        return file;
    }

    /*
     * Unzips the entry named databaseName into the application's database path.
     */
    public static void unzipDatabase(Context context, String filePath, String databaseName) {
        // The target is always getDatabasePath(databaseName), and its directory must already
        // exist, because FileOutputStream does not create it; otherwise the open failure is
        // rethrown below.
        try {
            Log.d("Utils", "unzipDatabase!!!!");
            Log.d("Utils", "DatabaseName[" + databaseName + "]");
            Log.d("Utils", "DatabaseName[" + filePath + "]");
            FileInputStream fin = new FileInputStream(filePath);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            // Every entry is scanned, and an archive with no matching name writes nothing and
            // raises no error. A second entry with the same name would overwrite the first.
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.getName().equals(databaseName)) {
                    Log.v("Utils", "Unzipping " + ze.getName());
                    // An existing database file at that path is truncated and replaced.
                    FileOutputStream fout = new FileOutputStream(
                            context.getDatabasePath(databaseName)
                    );
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // archive, so this copies exactly one entry, one byte at a time.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }
                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
        } catch (Exception e) {
            Log.e("Utils", "unzip", e);
            // The caller must not take a half-written database for the new one.
            throw new RuntimeException(e);
        }

    }

    /**
     * Same extraction as unzipDatabase, but the archive is an asset path read through openFd.
     * Unlike unzipDatabase, failures are only logged, so the caller gets no signal that the
     * database was not written.
     */
    public static void unzipDatabaseAssets(Context context, String filePath, String databaseName) {
        try {
            Log.d("Utils", "unzipDatabase!!!!");
            Log.d("Utils", "DatabaseName[" + databaseName + "]");
            Log.d("Utils", "DatabaseName[" + filePath + "]");
            AssetManager assetManager = context.getAssets();
            // openFd works only for assets stored uncompressed in the package; a compressed asset
            // throws here.
            AssetFileDescriptor fileDescriptor = assetManager.openFd(filePath);
            FileInputStream fin = fileDescriptor.createInputStream(); 
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.getName().equals(databaseName)) {
                    Log.v("Utils", "Unzipping " + ze.getName());
                    FileOutputStream fout = new FileOutputStream(
                            context.getDatabasePath(databaseName)
                    );
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }
                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
            fin.close();
        } catch (Exception e) {
            // No rethrow, so a database left partly written by a failure inside the copy stays in
            // place.
            Log.e("Utils", "unzip", e);
        }

    }

    /**
     * Copies an asset or an asset directory tree into the external files directory under the same
     * relative path. A directory is created, and then each child is handled recursively. Paths
     * starting with "sounds" or "webkit" get no directory and no copied children.
     */
    public static void copyFileOrDir(String path, Context context) {
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try {
            Log.i("Utils", "copyFileOrDir() " + path);
            assets = assetManager.list(path);
            // list returns an empty array both for a file and for a name that does not exist, so a
            // missing asset also goes to copyFile, where opening fails and is logged.
            if (assets.length == 0) {
                copyFile(path, context);
            } else {
                String fullPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + path;
                Log.i("Utils", "path=" + fullPath);
                File dir = new File(fullPath);
                // A failed mkdirs is only logged; the children are still tried, and their copies
                // then fail one by one.
                if (!dir.exists() && !path.startsWith("sounds") && !path.startsWith("webkit"))
                    if (!dir.mkdirs())
                        Log.i("Utils", "could not create dir " + fullPath);
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // An empty path means the asset root, so children get no leading "/". For
                    // example "a/b" with a child "c.png" recurses on "a/b/c.png".
                    if (path.equals(""))
                        p = "";
                    else
                        p = path + "/";
                    if (!path.startsWith("sounds") && !path.startsWith("webkit"))
                        copyFileOrDir(p + assets[i], context);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }
    // Creating directories if they are necessary:

    public static void createAllParentDirectories(String path, Context context) {
        // Creates the directories for everything before the last "/": "a/b/c.png" creates "a/b"
        // under the external files directory. The path must contain a "/", or substring(0, -1)
        // throws.
        int index = path.lastIndexOf("/");
        path = path.substring(0, index);
        String fullPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + path;
        Log.i("Utils", "path=" + fullPath);
        File dir = new File(fullPath);
        if (!dir.exists() && !path.startsWith("sounds") && !path.startsWith("webkit"))
            if (dir.mkdirs())
                Log.i("Utils", "Directory created:" + fullPath);
    }

    public static void copyFile(String filename, Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() " + filename);
            // Asset names ending in .jpg are written out without that suffix:
            if (filename.endsWith(".jpg")) {
                // Four is the length of ".jpg".
                int sufixSize = 4;
                newFileName = context.getExternalFilesDir(null).getPath() + "/" + filename.substring(0, filename.length() - sufixSize);
            } else {
                newFileName = context.getExternalFilesDir(null).getPath() + "/" + filename;
            }
            File file = new File(newFileName);
            // A destination that already exists is left as it is, so repeated calls copy each
            // asset only once and never refresh it.
            if (!file.exists()) {

                in = assetManager.open(filename);
                out = new FileOutputStream(newFileName);

                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } else {
                Log.d("Utils", "File: " + filename + " already exists");
            }

        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of " + newFileName);
            Log.e("tag", "Exception in copyFile() " + e.toString());
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ex) {
            }
        }

    }

    /**
     * False when storage is not mounted read-write; in that case openExternalFile also shows a
     * toast.
     */
    public static boolean existFile(Context context, String filename) {
        boolean exists = false;
        File file = openExternalFile(context, filename);
        if (file != null) {
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Copies the raw PDF to "miniatlas.pdf" in external storage and opens it in a viewer. If no
     * viewer exists, openDocumentInActivity offers a store link.
     */
    public static void openPDF(Context context, int rawResourceId) {
        // One fixed name is shared with openDocument, so each call replaces the previously opened
        // copy.
        String filename = "miniatlas.pdf";
        File file = writeResourceToExternalStorage(context, rawResourceId, filename);
        if (file != null) {
            openDocumentInActivity(file, context, "application/pdf", R.string.pdf_no_app,
                    R.string.pdf_no_app_text, R.string.goto_google_play,
                    R.string.pdf_google_play_market_intent_uri,
                    R.string.pdf_google_play_http_intent_uri);
        }
    }

    /**
     * Copies the given PDF to the shared "miniatlas.pdf" and opens that copy. An IOException from
     * opening or closing the source shows a toast, and nothing is opened.
     */
    public static void openDocument(Context context, File pdfFile) {
        String filename = "miniatlas.pdf";
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(pdfFile);
            File file;
            try {
                file = writeInputStreamToStorage(context, inputStream, filename, true);
            } finally {
                inputStream.close();
            }
            if (file != null) {
                openDocumentInActivity(file, context, "application/pdf", R.string.pdf_no_app,
                        R.string.pdf_no_app_text, R.string.goto_google_play,
                        R.string.pdf_google_play_market_intent_uri,
                        R.string.pdf_google_play_http_intent_uri);
            }
        } catch (IOException e) {
            Toast.makeText(context, R.string.io_exception, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike readRawFile(String), the resource is looked up in the caller class's package. An
     * unknown name gives id 0, and openRawResource then throws.
     */
    public static void openDoc(Context context, String rawResourceName, Class<?> caller) {
        int rawResourceId = context.getResources().getIdentifier(rawResourceName,
                "raw",
                caller.getPackage().getName());
        openDoc(context, rawResourceId);
    }

    /**
     * Same flow as openPDF, but with the fixed name "miniatlas.doc", the application/msword type
     * and the doc-specific dialog strings.
     */
    public static void openDoc(Context context, int rawResourceId) {
        String filename = "miniatlas.doc";
        File file = writeResourceToExternalStorage(context, rawResourceId, filename);
        if (file != null) {
            openDocumentInActivity(file, context, "application/msword", R.string.doc_no_app,
                    R.string.doc_no_app_text, R.string.goto_google_play,
                    R.string.doc_google_play_market_intent_uri,
                    R.string.doc_google_play_http_intent_uri);
        }
    }

    public static void openDocumentInActivity(File file, Context context,
                                              String contentType, int titleId, int messageId,
                                              int buttonId, int marketUriId, int httpUriId) {
        Uri path = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, contentType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The dialog needs a context that can show windows, so this fallback works from an
            // Activity but not from an application context.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle(titleId);
            builder.setMessage(messageId);
            builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The market Uri comes first, and the http Uri is used only when nothing
                    // handles the market one.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                context.getString(marketUriId))));
                    } catch (ActivityNotFoundException e1) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    context.getString(httpUriId))));
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(context, R.string.cant_goto_google_play,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Always writes to external storage. It returns null when storage is unavailable or the
     * resource stream throws IOException, and shows a toast on IOException.
     */
    private static File writeResourceToExternalStorage(Context context, int rawResourceId,
                                                       String filename) {
        File file = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(rawResourceId);
            try {
                file = writeInputStreamToStorage(context, inputStream, filename, true);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            Toast.makeText(context, R.string.io_exception, Toast.LENGTH_LONG).show();
        }
        return file;

    }

    /**
     * Writes the bitmap as JPEG at quality 100. The File is returned even when writing failed, and
     * null only when external storage is unavailable.
     */
    public static File writeBitmapJPEGToStorage(Context context, Bitmap bitmap, String filename,
                                               boolean external) {
        File file = openFile(context, filename, external);
        if (file != null) {
            OutputStream os;
            try {
                os = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                // Toast.makeText is called directly here, so this method must run on a thread with
                // a Looper, unlike writeInputStreamToStorage, which posts its toast.
                Toast.makeText(context, R.string.io_exception, Toast.LENGTH_LONG).show();
            }
        }
        return file;
    }

    /**
     * Builds an ACTION_SEND intent with recipients, subject and body and always shows a chooser
     * with the given title. With isHtml set, the body is passed as the Spanned result of
     * Html.fromHtml instead of the raw string.
     */
    public static void startEmailIntent(Context context, String[] emailRecipientsArray,
                                        String subject, String text, String title, boolean isHtml) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailRecipientsArray);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The type string set below is the MIME type the chooser uses to filter candidate apps.
        if (isHtml) {
            emailIntent.setType("html/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
        } else {
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        }
        context.startActivity(Intent.createChooser(emailIntent, title));
    }

    /**
     * Builds a file Uri in the external files directory without creating the file. Read-only
     * storage is accepted here, unlike openExternalFile, which requires read-write. Otherwise it
     * shows a toast directly and returns null.
     */
    public static Uri getFileUri(Context context, String filename) {
        Uri fileUri = null;
        boolean canUse = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            canUse = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            canUse = true;
        }
        if (canUse) {
            File extDir = context.getExternalFilesDir(null);
            File file = new File(extDir, filename);
            fileUri = Uri.fromFile(file);
        } else {
            Toast.makeText(context, R.string.cant_write_to_storage_title,
                    Toast.LENGTH_LONG).show();
        }
        return fileUri;
    }

    /**
     * Turns the Uri from getFileUri into a java.net.URI, or returns null when storage is
     * unavailable or the parts are rejected.
     */
    public static URI getFileURI(Context context, String filename) {
        URI fileURI = null;
        Uri uri = getFileUri(context, filename);
        if (uri != null) {
            try {
                // The four-argument constructor quotes illegal characters, so a space in the path
                // comes out as %20.
                fileURI = new URI(uri.getScheme(), uri.getHost(), uri.getPath(), uri.getFragment());
            } catch (URISyntaxException e) {
            }
        }
        return fileURI;
    }

    /**
     * The external branch can return null; the internal branch never does.
     */
    public static File openFile(Context context, String filename, boolean external) {
        File file;
        if (external) {
            file = openExternalFile(context, filename);
        } else {
            file = openInternalFile(context, filename);
        }
        return file;
    }

    /**
     * Returns a file only when external storage is mounted read-write. In the read-only and
     * unmounted cases it shows a toast and returns null. The toast is posted to the main looper, so
     * this may run on a background thread.
     */
    public static File openExternalFile(Context context, String filename) {
        File file = null;
        boolean canWrite = false;
        boolean canRead = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            canRead = canWrite = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            canRead = true;
        }
        if (canRead && canWrite) {
            File extDir = context.getExternalFilesDir(null);
            file = new File(extDir, filename);
            Log.d("Utils", "OpenExternalFile file[" + file.getAbsolutePath() + "]");
        } else {
            makeToastFromAnyThread(context, R.string.cant_write_to_storage_title, Toast.LENGTH_LONG);
            Log.d("Utils", "OpenExternalFile return null");
        }
        return file;
    }

    /**
     * Returns a File under the app's private files directory without creating it on disk.
     */
    public static File openInternalFile(Context context, String filename) {
        File filesDir = context.getFilesDir();
        return new File(filesDir, filename);
    }

    /**
     * Copies the whole stream into the chosen file. The input stream is not closed here; callers
     * close it in their own finally blocks. On IOException it posts a toast and still returns the
     * File, which may then hold only part of the data.
     */
    public static File writeInputStreamToStorage(Context context, InputStream is, String filename,
                                                 boolean external) {
        File file = openFile(context, filename, external);
        if (file != null) {
            OutputStream os;
            try {
                os = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[BUFFER_SIZE];
                    int r;
                    int count = 0;
                    // read returns -1 only at end of stream, and a read of 0 bytes writes nothing
                    // and keeps looping.
                    do {
                        r = is.read(buf);
                        if (r >= 0) {
                            os.write(buf, 0, r);
                            count += r;
                        }
                    } while (r >= 0);
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                // Posting to the main looper lets this method run on a background thread.
                makeToastFromAnyThread(context, R.string.io_exception, Toast.LENGTH_LONG);
            }
        }
        return file;
    }

    /**
     * Posts the toast to the main looper, so callers may be on any thread. It returns at once, and
     * the toast appears when the main thread handles the message.
     */
    public static void makeToastFromAnyThread(final Context context, final int stringID, final int toastLen) {
        new Handler(context.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, stringID, toastLen).show();
                    }
                }
        );
    }

    /**
     * Scans the back stack from the bottom and stops at the first entry whose name matches.
     * Entries without a name never match.
     */
    public static boolean existsFragmentBackStackTransaction(FragmentManager fragmentManager, String fragmentName) {
        boolean exists = false;
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            if (fragmentName.equals(entry.getName())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * The fragment must be attached and have a view, because both its activity and getView() are
     * used without checks.
     */
    public static void hideSearch(Fragment fragment) {
        InputMethodManager imm = (InputMethodManager)
                fragment.
                getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE)
                ;
        // The window token comes from the fragment's root view; flag 0 hides the keyboard
        // whichever way it was opened. Focus then goes to that root view.
        imm.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
        fragment.getView().requestFocus();
    }

    /**
     * Picks the current banner image by device class, orientation on tablets and the professional
     * flag, finds or seeds it like the file getters, decodes it and sets it on v, which must be an
     * ImageView. It returns the bitmap or null.
     */
    public static Bitmap prepareBanner(Context context, View v) {
        Bitmap bitmapBanner = null;
        DataModel dataModel = DataModel.getInstance();
        if (context != null) {
            String filename;
            // Phone names get no density suffix; only the tablet branches call formatSizeImage.
            if (!isTablet(context) && !isTablet7(context)) {
                if (dataModel.isProfessional()) {
                    filename = context.getString(R.string.banner_iphone_prof, dataModel.getCurrentBanner() + 1);
                } else {
                    filename = context.getString(R.string.banner_iphone, dataModel.getCurrentBanner() + 1);
                }
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (dataModel.isProfessional()) {
                    filename = context.getString(R.string.banner_landscape_prof, dataModel.getCurrentBanner() + 1);
                } else {
                    filename = context.getString(R.string.banner_landscape, dataModel.getCurrentBanner() + 1);
                }
                filename = formatSizeImage(context, filename);
            } else {
                if (dataModel.isProfessional()) {
                    filename = context.getString(R.string.banner_portrait_prof, dataModel.getCurrentBanner() + 1);
                } else {
                    filename = context.getString(R.string.banner_portrait, dataModel.getCurrentBanner() + 1);
                }
                filename = formatSizeImage(context, filename);
            }
            // The counter advances before the file is looked up, so a call that finds no image
            // still moves the rotation on. The names above use the counter plus one, so counter 0
            // selects banner 1.
            dataModel.incrementCurrentBanner();
            File file;
            file = openExternalFile(context, filename);
            // With downloads recorded, a missing banner gives null and the view keeps whatever
            // image it had.
            if (file == null || file != null && !file.exists()) {
                if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                    return bitmapBanner;
                }
                Log.d("Utils", "Getting the image from assets: " + filename);
                createAllParentDirectories(filename, context);
                copyFileOrDir(filename, context);
                file = openExternalFile(context, filename);
            }
            // BitmapFactory.decodeFile returns null for an unreadable file, and then null is set
            // on the view and returned.
            if (file != null && file.exists()) {
                ImageView banner = (ImageView) v;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                bitmapBanner = BitmapFactory.decodeFile(file.getPath(), options);
                banner.setImageBitmap(bitmapBanner);
            }
        }
        return bitmapBanner;
    }

    /**
     * Same flow as prepareBanner for the ad image, except that tablets use one name pattern
     * regardless of orientation.
     */
    public static Bitmap prepareAds(Context context, View v) {
        Bitmap bitmapAds = null;
        DataModel dataModel = DataModel.getInstance();
        if (context != null) {
            String filename;
            if (!isTablet(context) && !isTablet7(context)) {
                if (dataModel.isProfessional()) {
                    filename = context.getString(R.string.ads_iphone_prof, dataModel.getCurrentAd() + 1);
                } else {
                    filename = context.getString(R.string.ads_iphone, dataModel.getCurrentAd() + 1);
                }
            } else {
                if (dataModel.isProfessional()) {
                    filename = context.getString(R.string.ads_ipad_prof, dataModel.getCurrentAd() + 1);
                } else {
                    filename = context.getString(R.string.ads_ipad, dataModel.getCurrentAd() + 1);
                }
                filename = formatSizeImage(context, filename);
            }

            // As in prepareBanner, the ad counter advances before the lookup, whether or not an
            // image is found.
            dataModel.incrementCurrentAd();
            File file;
            file = openExternalFile(context, filename);
            if (file == null || file != null && !file.exists()) {
                if (SharedPreferencesUtils.getAllFilesDownloaded(context).size() > 0) {
                    return bitmapAds;
                }
                Log.d("Utils", "Getting the image from assets: " + filename);
                createAllParentDirectories(filename, context);
                copyFileOrDir(filename, context);
                file = openExternalFile(context, filename);
            }
            if (file != null && file.exists()) {
                ImageView ads = (ImageView) v;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                bitmapAds = BitmapFactory.decodeFile(file.getPath(), options);
                ads.setImageBitmap(bitmapAds);
            }
        }
        return bitmapAds;
    }

    /**
     * Reads the link URL for a banner from the first line of a text file in the external files
     * directory. It returns "" when the file is absent or context is null. It never seeds from
     * assets.
     */
    public static String getBannerUrl(Context context) {
        String bannerUrl = "";
        DataModel dataModel = DataModel.getInstance();
        if (context != null) {
            int currentBannerIndex = dataModel.getCurrentBanner();
            // The counter is used without the plus one that prepareBanner adds, and a counter of 0
            // is mapped to BANNERS_MAX.
            if (currentBannerIndex == 0) {
                currentBannerIndex = context.getResources().getInteger(R.integer.BANNERS_MAX);
            }

            String urlFileName = "";
            // Tablets always use the landscape URL file, whatever the current orientation, while
            // prepareBanner also handles portrait.
            if (!isTablet(context) && !isTablet7(context)) {
                if (dataModel.isProfessional()) {
                    urlFileName = context.getString(R.string.banner_iphone_prof_url_file, currentBannerIndex);
                } else {
                    urlFileName = context.getString(R.string.banner_iphone_url_file, currentBannerIndex);
                }
            } else {
                if (dataModel.isProfessional()) {
                    urlFileName = context.getString(R.string.banner_landscape_prof_url_file, currentBannerIndex);
                } else {
                    urlFileName = context.getString(R.string.banner_landscape_url_file, currentBannerIndex);
                }
                urlFileName = formatSizeImage(context, urlFileName);
            }
            File urlFile = new File(context.getExternalFilesDir(null), urlFileName);
            if (urlFile.exists()) {
                FileInputStream fis;
                InputStreamReader isr;
                BufferedReader bufferedReader;
                try {
                    fis = new FileInputStream(urlFile);
                    isr = new InputStreamReader(fis);
                    bufferedReader = new BufferedReader(isr);
                    // readLine returns null for an empty file, so the result can be null as well
                    // as "".
                    bannerUrl = bufferedReader.readLine();
                    bufferedReader.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bannerUrl;
    }

    /**
     * Decides whether to ask about resetting professional mode. Professional users get false.
     * Otherwise ENABLE_PROF_QUEST alone gives true, and without it both USE_PROF_PASSCODE above 0
     * and a nonzero PASSCODE_EXPIRATION are needed.
     */
    public static boolean askResetProfessional(final Context context) {
        boolean askReset = false;
        final Resources resources = context.getResources();
        boolean enableProfessionalQuestion = resources.getBoolean(R.bool.ENABLE_PROF_QUEST);
        boolean useProfPasscode = resources.getInteger(R.integer.USE_PROF_PASSCODE) > 0 ? true : false;
        boolean isProfessional = DataModel.getInstance().isProfessional();
        boolean professionalPasscodeExpires = resources.getInteger(R.integer.PASSCODE_EXPIRATION) == 0 ? false : true;
        // Every combination for a professional user falls through to false.
        if (!isProfessional) {
            if (enableProfessionalQuestion) {
                askReset = true;
            } else {
                if (useProfPasscode) {
                    askReset = professionalPasscodeExpires ? true : false;
                }
            }
        }
        return askReset;
    }

    /**
     * Expects options filled by a bounds-only decode. For a 4000x3000 image and a 1000x750
     * request, the halves are 2000x1500, the loop doubles 1 to 2 and stops because 1500/2 is not
     * above 750, and it returns 2, which decodes at 2000x1500. A request at or above the image
     * size returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Only images larger than the request in at least one dimension are sampled down.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

        }
        return inSampleSize;
    }

    /**
     * Asks for confirmation. OK turns off professional status and restarts at the splash activity
     * with the reset extra; Cancel only closes the dialog.
     */
    public static void resetProfessionalStatus(final Activity activity) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.reset_professional_title);
        b.setMessage(R.string.reset_professional_text);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Status is cleared before the restart, so the splash activity starts with
                // professional mode already off.
                DataModel.getInstance().setProfessional(false, false);
                // sSplashActivity must be set before OK is tapped, since the intent's target is
                // taken from it.
                Intent intent = new Intent(activity, sSplashActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(SplashActivity.RESET_PARAM, true);
                activity.startActivity(intent);
            }
        });
        b.setCancelable(true);
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Builds the tag that the support library's FragmentPagerAdapter gives its pages: view id 7
     * and position 2 give "android:switcher:7:2", so such a fragment can be found with
     * findFragmentByTag.
     */
    public static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Returns the last "/"-separated segment: "a/b/c.png" gives "c.png", and a key without "/"
     * comes back whole. split drops trailing empty strings, so "a/b/" gives "b".
     */
    public static String keyToFilename(String key) {
        String[] keySplit = key.split("/");
        return keySplit[keySplit.length - 1];
    }

    /**
     * Keeps at most the last three segments: "p/q/r/s.png" gives "q/r/s.png", "r/s.png" stays as
     * it is, and a single segment is returned alone.
     */
    public static String keyToImageFilename(String key) {
        String filename = "";
        String[] keySplit = key.split("/");
        if (keySplit.length > 2) {
            filename = keySplit[keySplit.length - 3] + "/" + keySplit[keySplit.length - 2] + "/" + keySplit[keySplit.length - 1];
        } else if (keySplit.length > 1) {
            filename = keySplit[keySplit.length - 2] + "/" + keySplit[keySplit.length - 1];
        } else {
            filename = keySplit[keySplit.length - 1];
        }
        return filename;
    }

    /**
     * Takes the file name from the amazon_database resource and keeps its first two dot-separated
     * parts, so "x.db.zip" gives "x.db". The name needs at least one dot, or reading index 1
     * throws.
     */
    public static String getDBName(Context context) {
        String[] databaseFilenameSplit = keyToFilename(context.getResources().getString(R.string.amazon_database))
                .split("\\.");
        // The split pattern is a regular expression, so the dot is escaped to match a literal
        // period.
        String databaseName = databaseFilenameSplit[0] + "." + databaseFilenameSplit[1];
        Log.d("Utils", "getDBName() DatabaseName[" + databaseName + "]");
        return databaseName;
    }

    public static String getAssetPath(String fileName) {
        return "file:///android_asset/" + fileName;
    }

}
