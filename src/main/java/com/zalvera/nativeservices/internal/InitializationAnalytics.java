/*
 * Holds the facts of one Unity argument choice in public fields and turns them into a single JSON
 * object. Callers fill the fields directly, add model comparisons one at a time through
 * addModelEquality, and call toJson last. The comparisons collected so far are nested under
 * "modelEquality".
 */
package com.zalvera.nativeservices.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record of how the Unity arguments were chosen; stored by addInitAnalytics for the game.
 */
public class InitializationAnalytics {
    public enum Space {
        CONDITION, FALLBACK, DEFAULT
    }

    public enum InitType {
        EMBEDDED, DOWNLOADED
    }

    public Space space;
    public InitType type;
    public int attemptsCount;
    public String error;
    public String unityArgs;
    public int processingTime;
    public String model;
    public int appVersionCode;
    public int appVersionName;
    public String deviceId;
    public String vendorId;
    public long driverVersion;
    public String gpuName;
    public String conditionMatched;
    /**
     * Keyed by model name, so recording the same model twice keeps only the later result.
     */
    private final JSONObject modelEquality = new JSONObject();

    public InitializationAnalytics() {
    }

    /**
     * Keeps only the throwable's message, so the throwable itself must be non-null. A null message
     * leaves error null, which toJson then omits.
     */
    public InitializationAnalytics(InitType type, Throwable error) {
        this.type = type;
        this.error = error.getMessage();
    }

    /** Records whether the device model equals a model named in a condition. */
    public void addModelEquality(String model, boolean isEqual) {
        try {
            modelEquality.put(model, isEqual);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no checked-exception handling.
            throw new IllegalArgumentException(e);
        }
    }

    /** Null fields are left out. */
    public JSONObject toJson() {
        try {
            // Omission works through org.json: putting a null value removes the key. The int and
            // long fields are primitives, so they always appear, with 0 when never set.
            return new JSONObject()
                    .put("space", space == null ? null : space.name())
                    .put("type", type == null ? null : type.name())
                    .put("attemptsCount", attemptsCount)
                    .put("error", error)
                    .put("unityArgs", unityArgs)
                    .put("processingTime", processingTime)
                    .put("model", model)
                    .put("appVersionCode", appVersionCode)
                    .put("appVersionName", appVersionName)
                    .put("deviceId", deviceId)
                    .put("vendorId", vendorId)
                    .put("driverVersion", driverVersion)
                    .put("gpuName", gpuName)
                    .put("conditionMatched", conditionMatched)
                    .put("modelEquality", modelEquality);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
