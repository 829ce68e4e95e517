/*
 * Asks the app's search suggestion provider for words through the ContentResolver, using the URI
 * the system search builds. The provider's authority is read from searchable.xml rather than
 * written into the test. The test then compares the words returned for a standard user and for a
 * professional.
 */
package com.obvetra.miniatlas.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Suggestions asked of the provider that searchable.xml names, the way the system's search asks. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {

    /** Words of the pages starting with the prefix, accents ignored, most frequent first; professional-only words for professionals. */
    @Test
    public void suggestsPageWordsByFrequencyAndHidesProfessionalOnesFromStandardUsers() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            // córnea 6x, corazón 4x, coronarias 2x; corneal only in the professional chapter
            assertEquals(Arrays.asList("córnea", "corazón", "coronarias"), suggestions("CÓR"));
            // After the user turns professional, the lower-case, unaccented prefix returns the
            // same three words with the professional-only word last.
            DataModel.getInstance().setProfessional(true, true);
            assertEquals(Arrays.asList("córnea", "corazón", "coronarias", "corneal"), suggestions("cor"));
        }
    }

    /** As SearchManager.getSuggestions builds it: content://authority/search_suggest_query/prefix?limit=50. */
    private static List<String> suggestions(String prefix) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String authority = null;
        try (XmlResourceParser xml = app.getResources().getXml(R.xml.searchable)) {
            // The loop ends at the first searchable element or at the document's end.
            while (authority == null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                if ("searchable".equals(xml.getName())) {
                    authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
                }
            }
        }
        Uri uri = new Uri.Builder().scheme("content").authority(authority)
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(prefix)
                .appendQueryParameter("limit", "50").build();
        List<String> words = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                // Each row's shown text must equal its query column, so picking a suggestion
                // searches exactly the word shown.
                assertEquals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                        c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
                words.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return words;
    }
}
