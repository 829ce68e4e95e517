/*
 * Initializes the DataModel singleton with the application context when the process starts, before
 * any activity.
 */
package com.obvetra.miniatlas;

import android.app.Application;

import com.obvetra.miniatlas.data.DataModel;

public class MyApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        DataModel.initInstance(getApplicationContext());
    }


}
