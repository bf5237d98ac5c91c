/*
 * Wraps org.json lookups so that a malformed or missing value is logged instead of thrown. Each
 * method accepts a null parent object, so lookups can be chained down a response path: once one
 * level is missing, every later step yields null.
 */
package com.garlerio.android.weatherwidget.api.wunderground;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WundergroundJSONReplayParserHelper {

    private static final String TAG = "WundergroundJSONReplayParserHelper";

    /**
     * Returns null when the content is not a valid JSON object, and that null then passes through
     * the other methods.
     */
    public JSONObject parseJSON(String content) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(content);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing data " + e.toString());
        }
        return jObj;
    }

    /**
     * A null parent gives null, while a missing key on a present parent gives an empty string, so
     * callers that test length() see "" only for the missing-key case.
     */
    public String getJSONString(String name, JSONObject json) {
        String value;
        try {
            if (json == null) {
                value = null;
            } else {
                value = json.getString(name);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            value = "";
        }
        return value;
    }

    /**
     * Gives null for a null parent or a missing or non-array value.
     */
    public JSONArray getJSONArray(String name, JSONObject json) {
        JSONArray array = null;
        if (json != null) {
            try {
                array = json.getJSONArray(name);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return array;
    }

    /**
     * Gives null for a null parent or a missing or non-object value; the failing key and parent
     * are logged for debugging.
     */
    public JSONObject getJSONObject(String name, JSONObject json) {
        JSONObject jsonObject = null;
        if (json != null) {
            try {
                jsonObject = json.getJSONObject(name);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                Log.d(TAG, "name: " + name);
                Log.d(TAG, "json: " + json);
            }
        }
        return jsonObject;
    }

}
