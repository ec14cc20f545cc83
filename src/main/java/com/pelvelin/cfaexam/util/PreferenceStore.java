/*
 * Reads and writes string values in one private SharedPreferences file, kept in static fields and
 * opened lazily on the first get or put.
 */
package com.pelvelin.cfaexam.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static Context context;

    public static String lastQuestionKey = "LAST_QUESTION";
    public static String favoriteQuestionsKey = "FAVORITE_QUESTIONS";

    private static void initPreferences(Context context) {
        PreferenceStore.context = context;
        preferences = context.getSharedPreferences("huawei", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        // The Context from the first call is kept. Later calls reuse the same preferences even
        // when handed a different Context.
        if (PreferenceStore.context == null || preferences == null) {
            initPreferences(context);
        }

        return preferences.getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        if (PreferenceStore.context == null || preferences == null) {
            initPreferences(context);
        }
        editor.putString(key, value);
        // commit writes to storage synchronously before returning, so a value is on disk once
        // putString ends.
        editor.commit();
    }
}
