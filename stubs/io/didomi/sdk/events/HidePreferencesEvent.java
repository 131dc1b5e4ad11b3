package io.didomi.sdk.events;

/** Stand-in for the consent SDK (not served here): sent to the listeners by Didomi. */
public class HidePreferencesEvent {
}
