/*
 * Started service that runs one background update pass per service instance through AmazonS3Utils
 * and then stops itself. The first start command creates UpdateTask. It shows the download
 * indicator, then either downloads updates alone when a database date and downloads are stored, or
 * checks for updates and then downloads, and finally hides the indicator. Later start commands
 * while mUpdateTask is set only schedule stopSelf for their own startId.
 */
package com.obvetra.miniatlas;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;

import java.util.Date;
import java.util.LinkedHashMap;

public class UpdateService extends Service {

    private UpdateTask mUpdateTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Locking on the service makes the null check and the assignment one step, so at most one
        // UpdateTask is created per instance.
        synchronized (this) {
            // making sure we just launch the update task once
            if (mUpdateTask == null) {
                mUpdateTask = new UpdateTask();
                mUpdateTask.execute();
            }
            else {
                // The empty task just defers stopSelf(startId) to a later main-thread callback;
                // stopSelf with an id only stops the service if that id is the latest start.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        stopSelf(startId);
                    }
                }.execute();
            }
        }
        return START_STICKY;
    }

    private class UpdateTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AmazonS3Utils.getInstance().setDownloadTextVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LinkedHashMap<String, String> downloads = SharedPreferencesUtils.getAllFilesDownloaded(UpdateService.this);

            Date date = SharedPreferencesUtils.getLastModificationDateDB(UpdateService.this);

        /* A db has already been downloaded */
            if (!date.equals(new Date(0)) && downloads.size() > 0) {
                /* If the user has downloads, this service is only used to download the updates */
                Log.d("UpdateService", "downloads > 0");
                AmazonS3Utils.getInstance().downloadUpdate(UpdateService.this, true);
            } else {
                Log.d("UpdateService", "checkForUpdates");
                AmazonS3Utils.getInstance().checkForUpdates(UpdateService.this);
                Log.d("UpdateService", "downloadUpdate");
                AmazonS3Utils.getInstance().downloadUpdate(UpdateService.this,false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the indicator shown in onPreExecute.
            AmazonS3Utils.getInstance().setDownloadTextVisibility(false);
            // The transfers are started and run on their own; the service's work is done.
            stopSelf();
        }
    }

}
