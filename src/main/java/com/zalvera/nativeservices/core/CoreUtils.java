package com.zalvera.nativeservices.core;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class CoreUtils {
    /**
     * The game object that receives this plugin's messages in the game's scenes.
     */
    private static final String UNITY_GAME_OBJECT = "NativeServices";

    private CoreUtils() {
    }

    public static void sendUnityMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message);
    }

    /**
     * Hands an asynchronous result to the game's callback, on whichever thread it arrived.
     */
    public static void performUnityAction(UnityAction action, JSONObject data) {
        if (action != null) {
            action.invoke(data);
        }
    }
}
