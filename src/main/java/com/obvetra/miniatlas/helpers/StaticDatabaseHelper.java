package com.obvetra.miniatlas.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvetra.miniatlas.utilities.Utils;

/**
 * Opens the static database, the file that Utils.unzipDatabase and unzipDatabaseAssets write to
 * getDatabasePath(Utils.getDBName(context)). The file brings its own tables, so creating, upgrading
 * and downgrading do nothing here. Callers hold the class lock while they use a helper.
 */
public class StaticDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public StaticDatabaseHelper(Context context) {
        super(context, Utils.getDBName(context), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
