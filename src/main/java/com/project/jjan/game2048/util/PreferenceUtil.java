/*
 * Stores the 2048 game's flags, user name, per-level best scores and per-level move histories in
 * one app-private SharedPreferences file. Each public getter and setter maps to a fixed key and
 * goes through a private typed helper, which opens the file on every call and writes with commit,
 * so each setter blocks until its single value is written. History lists are turned into a JSON
 * array string by getHistoryDatasJsonArrayString and rebuilt by getHistoryDatas, so the two must
 * agree on field names and layout. Missing keys fall back to false, 0, an empty string, or an
 * empty history list.
 */
package com.project.jjan.game2048.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.project.jjan.game2048.data.BoxData;
import com.project.jjan.game2048.data.HistoryData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceUtil {

    /**
     * Every key below lives in this one file, so renaming it leaves all values stored under the
     * old name unreachable.
     */
    private static final String FILE_NAME = "game2048";
    private static final String KEY_UNLOCK = "unlock";
    private static final String KEY_TUTORIAL = "tutorial";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_BEST_SCORE1 = "best_score1";
    private static final String KEY_BEST_SCORE2 = "best_score2";
    private static final String KEY_BEST_SCORE3 = "best_score3";
    private static final String KEY_BEST_SCORE4 = "best_score4";
    private static final String KEY_BEST_SCORE5 = "best_score5";
    /**
     * Each history key holds the JSON array text written by getHistoryDatasJsonArrayString, one
     * key per level, and is read back only through getHistoryDatas.
     */
    private static final String KEY_HISTORY_LEVEL1 = "history_level1";
    private static final String KEY_HISTORY_LEVEL2 = "history_level2";
    private static final String KEY_HISTORY_LEVEL3 = "history_level3";
    private static final String KEY_HISTORY_LEVEL4 = "history_level4";
    private static final String KEY_HISTORY_LEVEL5 = "history_level5";

    /**
     * The preferences are looked up again on each call rather than cached, and MODE_PRIVATE keeps
     * the file readable only by this app.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    /**
     * Every put helper opens its own editor and commits at once, so several setter calls in a row
     * are separate synchronous writes rather than one batch.
     */
    private static void putString(Context context, String key, String value) {
        Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.commit();
    }

    private static String getString(Context context, String key, String defValue) {
        return getSharedPreferences(context).getString(key, defValue);
    }

    /**
     * The empty-string default matters for history keys: an empty string is not a valid JSON
     * array, so getHistoryDatas hits its catch block and returns an empty list for a level that
     * was never saved.
     */
    private static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    private static void putInt(Context context, String key, int value) {
        Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    private static int getInt(Context context, String key, int defValue) {
        return getSharedPreferences(context).getInt(key, defValue);
    }

    /**
     * A missing int key reads as 0.
     */
    private static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    private static void putLong(Context context, String key, long value) {
        Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.commit();
    }

    private static long getLong(Context context, String key, long defValue) {
        return getSharedPreferences(context).getLong(key, defValue);
    }

    /**
     * A missing long key reads as 0, so a level with no saved best score reports a score of 0.
     */
    private static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    private static void putFloat(Context context, String key, float value) {
        Editor editor = getEditor(context);
        editor.putFloat(key, value);
        editor.commit();
    }

    private static float getFloat(Context context, String key, float defValue) {
        return getSharedPreferences(context).getFloat(key, defValue);
    }

    /**
     * Unlike the other typed defaults, a missing float reads as -1 rather than 0.
     */
    private static float getFloat(Context context, String key) {
        return getFloat(context, key, -1);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static boolean getBoolean(Context context, String key, boolean defValue) {
        return getSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * A missing boolean reads as false, so the unlock and tutorial flags start out false until
     * they are set.
     */
    private static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    // Unlock
    public static boolean isUnlock(Context context) {
        return getBoolean(context, KEY_UNLOCK);
    }

    public static void setUnlock(Context context, boolean unlock) {
        putBoolean(context, KEY_UNLOCK, unlock);
    }

    // Tutorial
    public static boolean isTutorial(Context context) {
        return getBoolean(context, KEY_TUTORIAL);
    }

    public static void setTutorial(Context context, boolean tutorial) {
        putBoolean(context, KEY_TUTORIAL, tutorial);
    }

    // User Name
    public static String getUserName(Context context) {
        return getString(context, KEY_USER_NAME);
    }

    public static void setUserName(Context context, String userName) {
        putString(context, KEY_USER_NAME, userName);
    }

    // 레벨별 Best Score
    public static long getBestScore1(Context context) {
        return getLong(context, KEY_BEST_SCORE1);
    }

    public static void setBestScore1(Context context, long bestScore) {
        putLong(context, KEY_BEST_SCORE1, bestScore);
    }

    public static long getBestScore2(Context context) {
        return getLong(context, KEY_BEST_SCORE2);
    }

    public static void setBestScore2(Context context, long bestScore) {
        putLong(context, KEY_BEST_SCORE2, bestScore);
    }

    public static long getBestScore3(Context context) {
        return getLong(context, KEY_BEST_SCORE3);
    }

    public static void setBestScore3(Context context, long bestScore) {
        putLong(context, KEY_BEST_SCORE3, bestScore);
    }

    public static long getBestScore4(Context context) {
        return getLong(context, KEY_BEST_SCORE4);
    }

    public static void setBestScore4(Context context, long bestScore) {
        putLong(context, KEY_BEST_SCORE4, bestScore);
    }

    public static long getBestScore5(Context context) {
        return getLong(context, KEY_BEST_SCORE5);
    }

    public static void setBestScore5(Context context, long bestScore) {
        putLong(context, KEY_BEST_SCORE5, bestScore);
    }

    // 레벨별 게임 진행 History
    public static List<HistoryData> getLevel1HistoryDatas(Context context) {
        // The level's stored JSON text is parsed on every call, so each call returns a newly built
        // list.
        return getHistoryDatas(getString(context, KEY_HISTORY_LEVEL1));
    }

    public static void setLevel1HistoryDatas(Context context, List<HistoryData> historyDatas) {
        // Replaces the whole stored history for the level with the serialized form of the given
        // list; nothing is appended.
        putString(context, KEY_HISTORY_LEVEL1, getHistoryDatasJsonArrayString(historyDatas));
    }

    public static List<HistoryData> getLevel2HistoryDatas(Context context) {
        return getHistoryDatas(getString(context, KEY_HISTORY_LEVEL2));
    }

    public static void setLevel2HistoryDatas(Context context, List<HistoryData> historyDatas) {
        putString(context, KEY_HISTORY_LEVEL2, getHistoryDatasJsonArrayString(historyDatas));
    }

    public static List<HistoryData> getLevel3HistoryDatas(Context context) {
        return getHistoryDatas(getString(context, KEY_HISTORY_LEVEL3));
    }

    public static void setLevel3HistoryDatas(Context context, List<HistoryData> historyDatas) {
        putString(context, KEY_HISTORY_LEVEL3, getHistoryDatasJsonArrayString(historyDatas));
    }

    public static List<HistoryData> getLevel4HistoryDatas(Context context) {
        return getHistoryDatas(getString(context, KEY_HISTORY_LEVEL4));
    }

    public static void setLevel4HistoryDatas(Context context, List<HistoryData> historyDatas) {
        putString(context, KEY_HISTORY_LEVEL4, getHistoryDatasJsonArrayString(historyDatas));
    }

    public static List<HistoryData> getLevel5HistoryDatas(Context context) {
        return getHistoryDatas(getString(context, KEY_HISTORY_LEVEL5));
    }

    public static void setLevel5HistoryDatas(Context context, List<HistoryData> historyDatas) {
        putString(context, KEY_HISTORY_LEVEL5, getHistoryDatasJsonArrayString(historyDatas));
    }

    /**
     * Rebuilds the history list from JSON text. Any JSONException, whether from a malformed
     * string, a missing field or a wrong type in any single entry, discards everything parsed so
     * far and returns an empty list instead of a partial one.
     */
    private static List<HistoryData> getHistoryDatas(String historyJsonArray) {
        try {
            List<HistoryData> historyDatas = new ArrayList<>();
            JSONArray jsonHistoryArray = new JSONArray(historyJsonArray);
            for (int i = 0; i < jsonHistoryArray.length(); i++) {
                JSONObject jsonHistory = jsonHistoryArray.getJSONObject(i);
                // The status array is stored as an object keyed by index strings, and its key
                // count gives the array length. For example, {"0":2,"1":0} becomes int[]{2, 0}; if
                // an index key is skipped, getInt fails and the whole read falls back to an empty
                // list.
                JSONObject jsonArrGameStatus = jsonHistory.getJSONObject("arrGameStatus");
                int[] arrGameStatus = new int[jsonArrGameStatus.length()];
                for (int j = 0; j < jsonArrGameStatus.length(); j++) {
                    arrGameStatus[j] = jsonArrGameStatus.getInt(String.valueOf(j));
                }
                JSONArray jsonBoxDatas = jsonHistory.getJSONArray("boxDatas");
                List<BoxData> boxDatas = new ArrayList<>();
                for (int j = 0; j < jsonBoxDatas.length(); j++) {
                    JSONObject jsonBoxData = jsonBoxDatas.getJSONObject(j);
                    long value = jsonBoxData.getLong("value");
                    int location = jsonBoxData.getInt("location");
                    int row = jsonBoxData.getInt("row");
                    int col = jsonBoxData.getInt("col");
                    // Positions and text size are stored as JSON numbers, read back as double and
                    // narrowed to float.
                    float left = (float) jsonBoxData.getDouble("left");
                    float top = (float) jsonBoxData.getDouble("top");
                    float textSize = (float) jsonBoxData.getDouble("textSize");
                    // textSize is not among these constructor arguments, so it is assigned right
                    // after construction.
                    BoxData boxData = new BoxData(value, location, row, col, left, top, null);
                    boxData.textSize = textSize;
                    boxDatas.add(boxData);
                }
                long score = jsonHistory.getLong("score");
                int undoCount = jsonHistory.getInt("undoCount");
                // Entries keep the order they had in the JSON array, which is the order of the
                // list that was saved.
                historyDatas.add(new HistoryData(arrGameStatus, boxDatas, score, undoCount));
            }
            return historyDatas;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Writes each history entry as an object with arrGameStatus, boxDatas, score and undoCount. It
     * mirrors getHistoryDatas exactly, so a field added or renamed here must also change there, or
     * saved data will no longer load.
     */
    private static String getHistoryDatasJsonArrayString(List<HistoryData> historyDatas) {
        try {
            JSONArray historyJsonArray = new JSONArray();
            // An empty list produces "[]", which reads back as an empty list.
            for (HistoryData historyData : historyDatas) {
                JSONObject historyJson = new JSONObject();
                JSONObject arrGameStatusJson = new JSONObject();
                for (int i = 0; i < historyData.getArrGameStatus().length; i++) {
                    // Each array element goes under its index as a string key, which is the layout
                    // getHistoryDatas expects when it reads with String.valueOf(j).
                    arrGameStatusJson.put(String.valueOf(i), historyData.getArrGameStatus()[i]);
                }
                historyJson.put("arrGameStatus", arrGameStatusJson);
                JSONArray boxDatasJsonArray = new JSONArray();
                for (BoxData boxData : historyData.getBoxDatas()) {
                    JSONObject boxDataJson = new JSONObject();
                    boxDataJson.put("value", boxData.value);
                    boxDataJson.put("location", boxData.location);
                    boxDataJson.put("row", boxData.row);
                    boxDataJson.put("col", boxData.col);
                    // These float fields pass through JSONObject.put(String, double); a NaN or
                    // infinite value makes put throw JSONException, which ends the whole
                    // serialization.
                    boxDataJson.put("left", boxData.left);
                    boxDataJson.put("top", boxData.top);
                    boxDataJson.put("textSize", boxData.textSize);
                    boxDatasJsonArray.put(boxDataJson);
                }
                historyJson.put("boxDatas", boxDatasJsonArray);
                historyJson.put("score", historyData.getScore());
                historyJson.put("undoCount", historyData.getUndoCount());
                historyJsonArray.put(historyJson);
            }
            // The array is written as compact JSON text with no extra whitespace.
            return historyJsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When serialization fails, the empty string is what gets stored, and it reads back as an
        // empty history for that level.
        return "";
    }

}
