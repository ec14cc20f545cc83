/*
 * Holds static state shared across the app, namely the question, favorite, session and book data,
 * along with a persisted flag that records whether the privacy policy was accepted.
 */
package com.pelvelin.cfaexam;

import android.content.Context;

import com.google.gson.JsonArray;

import com.pelvelin.cfaexam.model.ExamItem;
import com.pelvelin.cfaexam.model.SortedEntryList;
import com.pelvelin.cfaexam.model.UniqueEntryList;
import com.pelvelin.cfaexam.util.PreferenceStore;

public class GlobalState {
    private static String PRIVACY_READ_KEY = "privacyPolicyRead";
    /**
     * When true, PaidActivity skips the privacy dialog even if the stored flag is unset.
     */
    public static boolean privacyDialogDisabled = false;
    public static SortedEntryList questionList;
    public static UniqueEntryList favoriteList;
    public static ExamItem sessionStore;
    public static JsonArray book;


    public static boolean isPrivacyPolicyRead(Context context) {
        String privacyPolicyRead = PreferenceStore.getString(context, PRIVACY_READ_KEY, "false");
        // The match ignores case. Any other stored value, including the "false" default, counts as
        // not read.
        if ("true".equalsIgnoreCase(privacyPolicyRead)) {
            return true;
        }

        return false;
    }

    public static void setPrivacyPolicyRead(Context context) {
        PreferenceStore.putString(context, PRIVACY_READ_KEY, "true");
    }
}
