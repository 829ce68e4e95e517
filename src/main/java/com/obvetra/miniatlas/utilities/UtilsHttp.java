/*
 * Runs HTTP GET and POST calls with Apache HttpClient inside AsyncTasks on
 * AsyncTask.THREAD_POOL_EXECUTOR, then waits on get() so the calling thread receives the body
 * directly. postParams carries the URL, an optional client, and either a form-encoded or a raw
 * string body. postURLData sends one of the two bodies and wraps the reply in a postResponse,
 * while getURLData issues a plain GET. Failures are printed and become an empty string, or a null
 * postResponse when the wait itself fails.
 */
package com.obvetra.miniatlas.utilities;

import android.os.AsyncTask;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class UtilsHttp {
    public static final String TAG = "XMINIATLAS.UtilsHttp";

    /**
     * postParams is used here only to carry the URL; getURLData ignores its body and client. Since
     * doInBackground catches its own errors, network failures also end as an empty string.
     */
    static public String getURLDataResponseAsString(String url) {
        String result = "";
        try {
            postParams xparam = new UtilsHttp.postParams(url, "", null);
            // get() blocks the calling thread until the background request ends; the thread pool
            // lets several such calls run at once rather than queueing on AsyncTask's serial
            // executor.
            result = new getURLData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xparam).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null only when the wait is interrupted or the task itself fails; a failed request
     * still yields a postResponse with an empty response.
     */
    static public postResponse postURLDataResponse(postParamsInterface formParams) {
        postResponse result = null;
        try {
            result = new postURLData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, formParams).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Flattens a null postResponse to an empty string.
     */
    static public String postURLDataResponseAsString(postParamsInterface formParams) {
        String result = "";
        postResponse responseObject = postURLDataResponse(formParams);
        if (responseObject != null) {
            result = responseObject.response;
        }
        return result;
    }

    /**
     * The string is sent unchanged as the body, so it must already be url-encoded UTF-8 pairs such
     * as a=1&b=2.
     */
    static public String postURLDataResponseAsString(String url, String nameValuePairsUrlEncodedUTF8, HttpClient optHttpClient){
        UtilsHttp.postParams xparam = new UtilsHttp.postParams(url, nameValuePairsUrlEncodedUTF8, optHttpClient);
        return postURLDataResponseAsString(xparam);
    }

    static public class getURLData extends AsyncTask<postParamsInterface, Integer, String> {

        @Override
        protected String doInBackground(postParamsInterface... allForms) {
            String result = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(allForms[0].getUrl());

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                result =  EntityUtils.toString(httpEntity);
            } catch (Exception e) {
                // Send error to logs
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * postURLData sends getFormBody() whenever it is non-null, and otherwise sends getStringBody().
     */
    static public interface postParamsInterface{
        public HttpClient getHttpClient();
        public String getUrl();
        public UrlEncodedFormEntity getFormBody();
        public StringEntity getStringBody();
    }

    static public class postParams implements postParamsInterface{
        private UrlEncodedFormEntity formBody;
        private StringEntity stringBody;
        private String url;
        private HttpClient httpClient;
        /**
         * httpClient and url are assigned before the entity is built, so if encoding throws they
         * are still set and both bodies stay null.
         */
        public postParams(String url, List<NameValuePair> formData, HttpClient optHttpClient){
            try{
                this.httpClient = optHttpClient;
                this.url = url;
                this.formBody = new UrlEncodedFormEntity(formData, HTTP.UTF_8);
                this.stringBody =null;
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        public postParams(String url, String nameValuePairsUrlEncodedUTF8, HttpClient optHttpClient){
            try{
                this.httpClient = optHttpClient;
                this.url = url;
                this.formBody = null;
                this.stringBody = new StringEntity(nameValuePairsUrlEncodedUTF8, HTTP.UTF_8);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        public HttpClient getHttpClient(){
            return httpClient;
        }

        public String getUrl(){
            return url;
        }

        /**
         * Lets the same body and client be posted to another URL.
         */
        public void setUrl(String url){
            this.url = url;

        }
        public UrlEncodedFormEntity getFormBody(){
            return formBody;
        }

        public StringEntity getStringBody(){ return stringBody; }

    }

    static public class postResponse{
        public String response;
        public List<Cookie> cookies;

        public postResponse(String response,List<Cookie> cookies){
            this.response = response;
            this.cookies = cookies;
        }
    }

    static public class postURLData extends AsyncTask<postParamsInterface, Integer, postResponse> {

        @Override
        protected postResponse doInBackground(postParamsInterface... allForms) {
            String result = "";
            List<Cookie> cookies = null;
            try {

                // A caller-supplied client is reused, so any state it keeps between requests
                // carries across calls; otherwise each post gets a fresh DefaultHttpClient.
                HttpClient httpclient = allForms[0].getHttpClient();
                if(httpclient == null)
                    httpclient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(allForms[0].getUrl());
                // If both bodies are null, getStringBody() returns null, the getContentLength call
                // on it throws, and the catch leaves the response empty.
                if(allForms[0].getFormBody() != null) {
                    httpPost.setEntity(allForms[0].getFormBody());
                    allForms[0].getFormBody().getContentLength();
                }
                else{
                    httpPost.setEntity(allForms[0].getStringBody());
                    allForms[0].getStringBody().getContentLength();
                }

                HttpResponse httpResponse = httpclient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                result =  EntityUtils.toString(httpEntity);

            } catch (Exception e) {
                // Send error to logs
                e.printStackTrace();

            }
            // response is the empty string whenever any step in the try threw.
            return new postResponse(result, cookies);
        }

        @Override
        protected void onPostExecute(postResponse result) {
            super.onPostExecute(result);
        }
    }
}
