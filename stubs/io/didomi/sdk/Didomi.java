/*
 * Keeps one shared instance whose notice and preferences panels are plain layouts laid over the
 * activity's content, each visible while its field is non-null. A button click removes the panel,
 * clears the field and notifies every listener, iterating over a copy of the list. The notice's
 * answer is also saved as a consent boolean.
 */
package io.didomi.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ShowNoticeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the consent SDK (a consent service for ads, not served here): a plain notice that
 * records the user's choice in the app's preferences, and a plain preferences view.
 */
public class Didomi {
    private static final Didomi INSTANCE = new Didomi();
    private static final String PREFS = "io.didomi.choice";

    private final List<EventListener> listeners = new ArrayList<>();
    private View notice;
    private View preferences;

    public static Didomi getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the notice on the activity while no choice is recorded.
     */
    public void setupUI(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.contains("consent")) return;
        notice = panel(activity, "We use data for ads. Do you agree?");
        addButton((ViewGroup) notice, "Agree", v -> recordChoice(prefs, true));
        addButton((ViewGroup) notice, "Disagree", v -> recordChoice(prefs, false));
        for (EventListener listener : new ArrayList<>(listeners)) listener.showNotice(new ShowNoticeEvent());
    }

    public void showPreferences(Activity activity, String view) {
        preferences = panel(activity, "Preferences" + (view == null ? "" : ": " + view));
        addButton((ViewGroup) preferences, "Close", v -> {
            remove(preferences);
            preferences = null;
            for (EventListener listener : new ArrayList<>(listeners)) listener.hidePreferences(new HidePreferencesEvent());
        });
    }

    public boolean isNoticeVisible() {
        return notice != null;
    }

    public boolean isPreferencesVisible() {
        return preferences != null;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    private void recordChoice(SharedPreferences prefs, boolean agreed) {
        prefs.edit().putBoolean("consent", agreed).apply();
        remove(notice);
        notice = null;
        for (EventListener listener : new ArrayList<>(listeners)) listener.hideNotice(new HideNoticeEvent());
    }

    private static View panel(Activity activity, String text) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(activity);
        message.setText(text);
        panel.addView(message);
        activity.addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    private static void addButton(ViewGroup panel, String text, View.OnClickListener listener) {
        Button button = new Button(panel.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        panel.addView(button);
    }

    private static void remove(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
