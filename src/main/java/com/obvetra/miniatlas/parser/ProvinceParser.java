/*
 * Reads the plist raw resource R.raw.provinces, whose root must be a dictionary, and returns the
 * string form of each value in the dictionary's key iteration order. Any failure is printed, and
 * the list built so far is returned, so a bad resource yields a possibly empty list.
 */
package com.obvetra.miniatlas.parser;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.obvetra.miniatlas.R;

import java.io.InputStream;
import java.util.ArrayList;

public class ProvinceParser {
    public static ArrayList<String> parse(Context context) {
        ArrayList<String> result = new ArrayList<>();
        try (InputStream is = context.getResources().openRawResource(R.raw.provinces)) {
            NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(is);

            for(String key:rootDict.keySet()){
                result.add(rootDict.get(key).toString());
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
}
