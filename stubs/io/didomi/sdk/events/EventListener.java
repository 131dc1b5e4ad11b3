package io.didomi.sdk.events;

/**
 * Stand-in for the consent SDK (not served here): receives what the notice and preferences do;
 * each method does nothing unless overridden.
 */
public class EventListener {
    public void showNotice(ShowNoticeEvent event) {
    }

    public void hideNotice(HideNoticeEvent event) {
    }

    public void hidePreferences(HidePreferencesEvent event) {
    }
}
