package com.zalvera.nativeservices.core;

import org.json.JSONObject;

/**
 * A callback handed in by the game's scripts; Unity implements it with an AndroidJavaProxy.
 */
public interface UnityAction {
    void invoke(JSONObject data);
}
