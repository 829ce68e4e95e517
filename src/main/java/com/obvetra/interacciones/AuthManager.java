/*
 * Checks a user name and password against one of two remote services on AsyncTask's thread pool,
 * and reports an AuthResult to an OnValidationListener on the UI thread. validateOnline fills a
 * URL template from resources, and its task sends the query part as a POST form through
 * downloadWeb, then reads a numeric code from the reply. validateMoodle posts Moodle login
 * parameters and compares the reply with a resource string. When a resource flag is set,
 * validateMoodle also saves a filter derived from the password, saves the user name and keeps the
 * password in a static field that getElearningPassword returns. hasConnectivity is a separate
 * check that callers can run first.
 */
package com.obvetra.interacciones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.MoodleLoginActivity;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.utilities.UtilsHttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * **********************************************************
 * AUTHMANAGER:
 * A simple class with utils to do authentication connections and downloads.
 * ***********************************************************
 **/

public class AuthManager {

    /**
     * SUCCEDED means accepted; CLIENT_VALIDATION_FAILED means the server answered but rejected the
     * credentials; FAILED covers exceptions and replies that match no known code.
     */
    public enum AuthResult {SUCCEDED, CLIENT_VALIDATION_FAILED, FAILED};

    /**
     * Takes one full URL string in params[0]; its result goes to the listener from onPostExecute
     * on the UI thread.
     */
    private static class ValidateOnlineTask extends AsyncTask<String, Integer, AuthResult> {

        private Context mContext;
        private OnValidationListener mOnValidationListener;

        ValidateOnlineTask(Context context, OnValidationListener onValidationListener) {
            mContext = context;
            mOnValidationListener = onValidationListener;
        }

        @Override
        protected AuthResult doInBackground(String... params) {

            try{
                String response = downloadWeb(mContext, params[0]);
                // The first whitespace-separated token is the code, e.g. reply "2 denied" gives
                // "2"; an empty reply throws NoSuchElementException and non-digits throw
                // NumberFormatException, both caught below as FAILED.
                String singleWord = new StringTokenizer(response).nextToken();

                switch (Integer.parseInt(singleWord)){
                    case 1:
                        return AuthResult.SUCCEDED;
                    case 2:
                        return AuthResult.CLIENT_VALIDATION_FAILED;
                    case 3:
                    case 4:
                    case 5:
                        return AuthResult.FAILED;
                }
            }catch (Exception e){
                return AuthResult.FAILED;
            }
            // Reached for codes outside 1 to 5, e.g. 0 or 7, which leave the switch without
            // returning.
            return AuthResult.FAILED;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(AuthResult s) {

            // Called with no null check, so a null listener throws on the UI thread.
            mOnValidationListener.onValidation(s);

        }
    }

    private static class ValidateMoodleTask extends AsyncTask<UtilsHttp.postParamsInterface, Integer, AuthResult> {

        private Context mContext;
        private OnValidationListener mOnValidationListener;

        ValidateMoodleTask(Context context, OnValidationListener onValidationListener) {
            mContext = context;
            mOnValidationListener = onValidationListener;
        }

        @Override
        protected AuthResult doInBackground(UtilsHttp.postParamsInterface... params) {

            try{
                // Only params[0] is read; any further parameters are ignored.
                assert (params.length == 1);

                String line = UtilsHttp.postURLDataResponseAsString(params[0]);

                // The whole reply must equal the signal string, ignoring case, so extra text or
                // whitespace in the reply counts as a rejection.
                if (line.equalsIgnoreCase(mContext.getResources().getString(R.string.LOGIN_MOODLE_OK_SIGNAL))){
                    return AuthResult.SUCCEDED;
                }else{
                    return AuthResult.CLIENT_VALIDATION_FAILED;
                }

            }catch (Exception e){
                // Network, HTTP and resource errors end up here and become FAILED instead of a
                // rejection.
                e.printStackTrace();
                return AuthResult.FAILED;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(AuthResult s) {
            super.onPostExecute(s);

            mOnValidationListener.onValidation(s);
        }
    }

    public interface OnValidationListener{
        void onValidation(AuthResult result);
    }

    /**
     * Stays null until validateMoodle runs with the flag set and a password of at least 4
     * characters, and lasts only as long as the process.
     */
    private static String sElearningPassword;

    /** The password of this run's Moodle sign-in (never stored), which the link pages post to Moodle. */
    public static String getElearningPassword() {
        return sElearningPassword;
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public static boolean hasConnectivity(Context context){
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static String downloadWeb(Context context, String urlToDownload) throws IOException {
        // The query (user, password, key) is posted as a form, so that it stays out of URLs and their logs
        String[] urlAndForm = urlToDownload.split("\\?", 2);
        URL url = new URL(urlAndForm[0]);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.connect();
        OutputStream os = conn.getOutputStream();
        os.write((urlAndForm.length > 1 ? urlAndForm[1] : "").getBytes("UTF-8"));
        os.close();
        // Reading the status code makes the request go out; for error statuses getInputStream then
        // throws IOException, which callers see.
        conn.getResponseCode();
        InputStream is = conn.getInputStream();

        // Convert the InputStream into a string
        String contentAsString;
        try{
            contentAsString = Utils.readInputStream(context, is);
        } finally {
            // Closed in finally, so the stream is released even when reading fails.
            is.close();
        }

        return contentAsString;
    }

    /**
     * Setup exceptions are only printed, and in that case the listener is never called.
     */
    public static void validateMoodle   (Context context,
                                         CharSequence user, CharSequence pswrd,
                                         OnValidationListener onValidationListener){
        try {

            UtilsHttp.postParams config = new UtilsHttp.postParams(MoodleLoginActivity.getMoodleUrl(context),
                    MoodleLoginActivity.getMoodleParamsList(context, user.toString(), pswrd.toString()),
                    null);

            String lastOptElearningFilterBooksByPassword = null;
            // The filter is cleared first, so a sign-in that doesn't qualify below leaves no
            // filter from an earlier sign-in.
            SharedPreferencesUtils.saveElearningPasswordFilter(context, lastOptElearningFilterBooksByPassword);

            if (context.getResources().getBoolean(R.bool.ELEARNING_CONTENIDO_EN_EL_PASSWORD) && pswrd.length() >= 4){
                // Uses the 2nd and 4th characters; the length check keeps index 3 valid, e.g.
                // password "abcd9" gives "bd".
                lastOptElearningFilterBooksByPassword = "" + pswrd.charAt(1) + pswrd.charAt(3);
                SharedPreferencesUtils.saveElearningPasswordFilter(context, lastOptElearningFilterBooksByPassword);
                // Kept in memory only, for the link pages' Moodle login; a password stored before is removed
                sElearningPassword = pswrd.toString();
                SharedPreferencesUtils.saveElearningPasswordUnsafe(context, null);
                SharedPreferencesUtils.saveElearningUsername(context, user.toString());
            }
            ValidateMoodleTask validateTask = new ValidateMoodleTask(context, onValidationListener);
            // THREAD_POOL_EXECUTOR lets this run in parallel instead of queuing behind other tasks
            // on AsyncTask's default serial executor.
            validateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try block, so resource or format exceptions reach the caller and the listener is not
     * called.
     */
    public static void validateOnline(Context context,
                                CharSequence user, CharSequence pswrd,
                                OnValidationListener onValidationListener){

        String recuperatedKey = context.getResources().getString(R.string.password_secret_key);
        String baseUri = context.getString(R.string.password_auth_url);
        // The template's placeholders are filled in order with the encoded user, the encoded
        // password and the key, which is not encoded.
        String uri = String.format(baseUri, encodeParam(user), encodeParam(pswrd), recuperatedKey);
        ValidateOnlineTask validateTask = new ValidateOnlineTask(context, onValidationListener);
        validateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
    }

    // Escapes user input so it cannot alter the structure of the auth URL
    private static String encodeParam(CharSequence value) {
        String text = String.valueOf(value);
        try {
            // For example, "a b&c" becomes "a+b%26c", so a '&' or '=' can't start a new form
            // field.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is required on every Java platform, so this raw fallback is not expected to
            // run.
            return text;
        }
    }
}
