package com.zalvera.nativeservices.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The callback JSONs handed to a UnityAction.
 */
public final class CallbackData {
    private CallbackData() {
    }

    public static JSONObject createStatusSuccess() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Success", true);
        return new JSONObject(data);
    }

    /**
     * The message has its own key, so {"Success": false} alone still means "nothing to do".
     */
    public static JSONObject createStatusError(String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Success", false);
        data.put("Error", message == null ? "Unknown error" : message);
        return new JSONObject(data);
    }
}
