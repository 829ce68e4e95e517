/*
 * Persists app state in private SharedPreferences, each group in its own preference file. Simple
 * values are stored as ints, booleans, strings or millisecond longs. The recent-articles list and
 * the downloaded-files map are Java-serialised and stored as Base64 text through toString and
 * fromString. Each save commits synchronously, and each getter supplies a fixed default when
 * nothing has been saved.
 */
package com.obvetra.miniatlas.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.obvetra.miniatlas.data.RecentArticles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class SharedPreferencesUtils {

    /**
     * Each group of constants names a preference file and then the key or keys used inside it;
     * EDIT_SETTINGS and ELEARNING_SETTINGS each hold three keys, the others one.
     */
    private static String RECENT_ARRAY_LIST = "RECENT_ARRAY_LIST";
    private static String RECENT_OBJECT = "recent";

    private static String UPDATE_TXT_LAST_MOD_TIME = "UPDATE_TXT_LAST_MOD_TIME";
    private static String TXT_LAST_TIME = "last_time";

    private static String IS_DOWNLOADED_ASSETS_DB = "IS_DOWNLOADED_ASSETS_DB";
    private static String DB_DOWNLOADED = "is_db_downloaded";

    private static String UPDATE_DB_LAST_MOD_TIME = "UPDATE_DB_LAST_MOD_TIME";
    private static String DB_LAST_TIME = "db_last_modification";

    private static String CHECK_UPDATE_TIME = "CHECK_UPDATE_TIME";
    private static String UPDATE_TIME = "update_time";

    private static String ALL_FILES_DOWNLOADED = "ALL_FILES_DOWNLOADED";
    private static String ALL_FILES = "all_files";

    private static String EDIT_SETTINGS = "EDIT_SETTINGS";
    private static String EDIT_COLOR = "edit_color";
    private static String EDIT_PRINT_MODE = "edit_print_mode";
    private static String EDIT_STROKE_SIZE = "edit_stroke_size";

    private static String CONDITIONS_ACCEPTED = "CONDITIONS_ACCEPTED";
    private static String CONDITIONS = "conditions";

    private static String PROVINCE_SELECTED = "PROVINCE_SELECTED";
    private static String PROVINCE_TEXT = "province";

    private static String ELEARNING_SETTINGS = "ELEARNING_SETTINGS";
    private static String ELEARNING_PASSWORD_FILTER = "ELEARNING_PASSWORD_FILTER";
    private static String ELEARNING_PASSWORD_UNSAFE = "ELEARNING_PASSWORD_UNSAFE";
    private static String ELEARNING_USERNAME = "ELEARNING_USERNAME";

    /**
     * Serialisation and commit sit in one try. If the list, or any RecentArticles in it, can't be
     * serialised, the IOException skips the commit and the previously saved list stays.
     */
    public static void saveRecentArticles(Context context, ArrayList<RecentArticles> recentArticles) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(RECENT_ARRAY_LIST, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(RECENT_OBJECT, toString(recentArticles));
            edit.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<RecentArticles> getRecentArticles(Context context) {
        ArrayList<RecentArticles> result;
        try {
            // Reads back what saveRecentArticles stored; when nothing was saved, or the stored
            // text can't be deserialised, the catch returns a new empty list.
            result = (ArrayList<RecentArticles>) SharedPreferencesUtils.fromString(context.getSharedPreferences(RECENT_ARRAY_LIST, Context.MODE_PRIVATE).getString(RECENT_OBJECT, ""));

        } catch (IOException | ClassNotFoundException e) {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Stores the date as milliseconds since the epoch from getTime(); a null date throws before
     * anything is written. The other date savers below follow the same pattern with their own file
     * and key.
     */
    public static void saveLastModificationDateUpdater(Context context, Date date) {
        SharedPreferences prefs = context.getSharedPreferences(UPDATE_TXT_LAST_MOD_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(TXT_LAST_TIME, date.getTime());
        edit.commit();
    }

    public static Date getLastModificationDateUpdater(Context context) {
        // A never-saved value reads as 0, so the result is the epoch itself and any real saved
        // time compares after it.
        long time = context.getSharedPreferences(UPDATE_TXT_LAST_MOD_TIME, Context.MODE_PRIVATE).getLong(TXT_LAST_TIME, 0);
        return new Date(time);
    }

    public static void saveAssetsDatabaseDownloaded(Context context, boolean downloaded) {
        SharedPreferences prefs = context.getSharedPreferences(IS_DOWNLOADED_ASSETS_DB, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(DB_DOWNLOADED, downloaded);
        edit.commit();
    }

    /**
     * Defaults to false until saveAssetsDatabaseDownloaded(true) has been committed.
     */
    public static boolean getAssetsDatabaseDownloaded(Context context) {
        return context.getSharedPreferences(IS_DOWNLOADED_ASSETS_DB, Context.MODE_PRIVATE).getBoolean(DB_DOWNLOADED, false);
    }

    public static void saveLastModificationDateDB(Context context, Date date) {
        SharedPreferences prefs = context.getSharedPreferences(UPDATE_DB_LAST_MOD_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(DB_LAST_TIME, date.getTime());
        edit.commit();
    }

    public static Date getLastModificationDateDB(Context context) {
        // Same epoch default as getLastModificationDateUpdater.
        long time = context.getSharedPreferences(UPDATE_DB_LAST_MOD_TIME, Context.MODE_PRIVATE).getLong(DB_LAST_TIME, 0);
        return new Date(time);
    }

    public static void saveCheckForUpdates(Context context, Date date) {
        SharedPreferences prefs = context.getSharedPreferences(CHECK_UPDATE_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(UPDATE_TIME, date.getTime());
        edit.commit();
    }

    public static Date getCheckForUpdates(Context context) {
        long time = context.getSharedPreferences(CHECK_UPDATE_TIME, Context.MODE_PRIVATE).getLong(UPDATE_TIME, 0);
        return new Date(time);
    }

    /**
     * Unlike saveRecentArticles, commit runs even when serialisation fails; the editor then has no
     * pending change, so the stored map is left as it was.
     */
    public static void saveAllFilesDownloaded(Context context, LinkedHashMap<String, String> all) {
        SharedPreferences prefs = context.getSharedPreferences(ALL_FILES_DOWNLOADED, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            edit.putString(ALL_FILES, toString(all));
        } catch (IOException e) {
            e.printStackTrace();
        }
        edit.commit();
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getAllFilesDownloaded(Context context) {
        LinkedHashMap<String, String> result;
        try {
            // Missing or unreadable text gives a new empty map instead of an exception.
            result = (LinkedHashMap<String, String>) SharedPreferencesUtils.fromString(context.getSharedPreferences(ALL_FILES_DOWNLOADED, Context.MODE_PRIVATE).getString(ALL_FILES, ""));
        } catch (IOException | ClassNotFoundException e) {
            result = new LinkedHashMap<>();
        }
        return result;
    }

    public static void saveStrokeSizeEdit(Context context, int strokeSize) {
        SharedPreferences prefs = context.getSharedPreferences(EDIT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(EDIT_STROKE_SIZE, strokeSize);
        edit.commit();
    }

    public static int getStrokeSizeEdit(Context context) {
        // 10 is returned until a stroke size has been saved.
        int result = 10;
        result = context.getSharedPreferences(EDIT_SETTINGS, Context.MODE_PRIVATE).getInt(EDIT_STROKE_SIZE, result);

        return result;
    }


    /**
     * Shares the EDIT_SETTINGS file with the stroke size and edit mode, each under its own key.
     */
    public static void saveColorEdit(Context context, int colorId) {
        SharedPreferences prefs = context.getSharedPreferences(EDIT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(EDIT_COLOR, colorId);
        edit.commit();
    }


    /**
     * Returns null when no value has been saved.
     */
    public static String getElearningPasswordFilter(Context context) {
        return context.getSharedPreferences(ELEARNING_SETTINGS, Context.MODE_PRIVATE).getString(ELEARNING_PASSWORD_FILTER, null);

    }

    /**
     * Passing null to putString removes the key, so a null password makes the getter return null
     * again.
     */
    public static void saveElearningPasswordFilter(Context context, String password) {
        SharedPreferences prefs = context.getSharedPreferences(ELEARNING_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ELEARNING_PASSWORD_FILTER, password);
        edit.commit();
    }


    public static String getElearningPasswordUnsafe(Context context) {
        // Same null default and null-removes rule as the filter password.
        return context.getSharedPreferences(ELEARNING_SETTINGS, Context.MODE_PRIVATE).getString(ELEARNING_PASSWORD_UNSAFE, null);

    }

    public static void saveElearningPasswordUnsafe(Context context, String password) {
        SharedPreferences prefs = context.getSharedPreferences(ELEARNING_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ELEARNING_PASSWORD_UNSAFE, password);
        edit.commit();
    }



    public static String getElearningUsername(Context context) {
        return context.getSharedPreferences(ELEARNING_SETTINGS, Context.MODE_PRIVATE).getString(ELEARNING_USERNAME, null);

    }

    public static void saveElearningUsername(Context context, String username) {
        SharedPreferences prefs = context.getSharedPreferences(ELEARNING_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ELEARNING_USERNAME, username);
        edit.commit();
    }

    public static int getColorEdit(Context context) {
        // -1 comes back until saveColorEdit has stored a colour id.
        int result = -1;
        result = context.getSharedPreferences(EDIT_SETTINGS, Context.MODE_PRIVATE).getInt(EDIT_COLOR, result);

        return result;
    }

    public static void saveEditMode(Context context, int editMode) {
        SharedPreferences prefs = context.getSharedPreferences(EDIT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(EDIT_PRINT_MODE, editMode);
        edit.commit();
    }

    public static int getEditMode(Context context) {
        // -1 is returned until saveEditMode has been called; the value lives under the
        // edit_print_mode key.
        int result = -1;
        result = context.getSharedPreferences(EDIT_SETTINGS, Context.MODE_PRIVATE).getInt(EDIT_PRINT_MODE, result);

        return result;
    }

    /**
     * Only ever writes true; no method in this class sets the flag back to false.
     */
    public static void saveConditionsAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONDITIONS_ACCEPTED, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(CONDITIONS, true);
        edit.commit();
    }

    public static boolean getConditionsAccepted(Context context) {
        // false until saveConditionsAccepted has committed.
        boolean result = false;
        result = context.getSharedPreferences(CONDITIONS_ACCEPTED, Context.MODE_PRIVATE).getBoolean(CONDITIONS, result);

        return result;
    }

    public static void saveProvinceSelected(Context context, String province) {
        SharedPreferences prefs = context.getSharedPreferences(PROVINCE_SELECTED, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PROVINCE_TEXT, province);
        edit.commit();
    }

    public static String getProvinceSelected(Context context) {
        // Returns an empty string, not null, when no province has been saved.
        String result = "";
        result = context.getSharedPreferences(PROVINCE_SELECTED, Context.MODE_PRIVATE).getString(PROVINCE_TEXT, result);

        return result;
    }

    /**
     * Inverse of toString: it Base64-decodes with DEFAULT flags, which accept the line breaks that
     * encoding inserted, then reads one serialised object. Reading failures are thrown to the
     * callers, which turn IOException and ClassNotFoundException into empty collections.
     */
    private static Object fromString(String str) throws IOException, ClassNotFoundException {
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(data));
        Object object = ois.readObject();
        ois.close();
        return object;
    }

    /**
     * Write the object to a Base64 string.
     */
    private static String toString(Serializable object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // Closing before toByteArray flushes the object stream's buffered data; reading the buffer
        // earlier could give an incomplete stream.
        oos.close();
        return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
    }
}
