/*
 * Persists the favorite question list and the last viewed question as JSON strings through
 * PreferenceStore, converting them with JsonUtil and Gson TypeToken types.
 */
package com.pelvelin.cfaexam.util;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.pelvelin.cfaexam.model.ExamItem;
import com.pelvelin.cfaexam.model.UniqueEntryList;

public class QuestionStore {
    private Context context = null;
    private static QuestionStore instance;

    private QuestionStore(Context context) {
        this.context = context;
    }

    /**
     * Lazily created singleton: the Context given on the first call is kept for every later
     * caller.
     */
    public static QuestionStore getInstance(Context context) {
        if (instance == null) {
            instance = new QuestionStore(context);
        }
        return instance;
    }

    /**
     * A missing or empty stored value yields a new empty UniqueEntryList rather than null.
     */
    public UniqueEntryList getFavoriteList() {
        UniqueEntryList favoriteList = new UniqueEntryList();
        String json = PreferenceStore.getString(context, PreferenceStore.favoriteQuestionsKey, null);
        if (json != null && json.length() > 0) {
            // The anonymous TypeToken subclass keeps the full generic type so JsonUtil can rebuild
            // the object.
            favoriteList = JsonUtil.fromJson(json, new TypeToken<UniqueEntryList>(){}.getType());
        }
        return favoriteList;
    }

    /**
     * Falls back to a new ExamItem when nothing has been saved yet.
     */
    public ExamItem getLastQuestionRecord() {
        ExamItem curExamItem = new ExamItem();
        String json = PreferenceStore.getString(context, PreferenceStore.lastQuestionKey, null);
        if (json != null && json.length() > 0) {
            curExamItem = JsonUtil.fromJson(json, new TypeToken<ExamItem>(){}.getType());
        }
        return curExamItem;
    }

    public void saveFavoriteList(UniqueEntryList list) {
        PreferenceStore.putString(context, PreferenceStore.favoriteQuestionsKey, JsonUtil.toJson(list));
    }

    public void saveLastQuestionRecord(ExamItem examItem) {
        PreferenceStore.putString(context, PreferenceStore.lastQuestionKey, JsonUtil.toJson(examItem));
    }
}
