/*
 * Drives an in-game log console layered over the Unity player view of the current Unity activity.
 * A gesture recognizer on the player view calls show(), which inflates the console layout into
 * that view on first use and wires a list, presenter and controller to one shared
 * ConsoleLogStorage. Log entries, filter changes and clears are run on the UI thread, so the
 * storage and views are worked on there, and the two text readers make a caller on another thread
 * wait until the UI thread answers. hide() only makes the console invisible, while close() removes
 * it and unhooks storage listeners so the next show() builds it anew. Error entries logged while
 * the console is not visible can raise a separate warning popup, chosen by the display mode.
 */
package com.zalvera.nativeconsole;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvera.nativeconsole.controllers.ConsoleViewController;
import com.zalvera.nativeconsole.controllers.ConsoleViewPresenter;
import com.zalvera.nativeconsole.gestures.GestureRecognizer;
import com.zalvera.nativeconsole.gestures.GestureRecognizerFactory;
import com.zalvera.nativeconsole.ui.ConsoleLogAdapter;
import com.zalvera.nativeconsole.ui.ConsoleLogEntry;
import com.zalvera.nativeconsole.ui.DialogFactory;
import com.zalvera.nativeconsole.ui.ToggleImageButton;
import com.zalvera.nativeconsole.ui.UIUtils;
import com.zalvera.nativeconsole.utils.UnityHelper;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class Console {
    /**
     * Created once and kept across close(), so entries logged while the console is closed are
     * still listed when show() builds it again.
     */
    private ConsoleLogStorage mLogStorage;
    private ConsoleSettings mSettings;

    /**
     * The JSON text is parsed before the other constructor runs, so a malformed string fails with
     * JSONException before any view work starts.
     */
    public Console(String json) throws JSONException {
        this(ConsoleSettings.createFromJson(new JSONObject(json)));
    }

    /**
     * Needs a Unity activity already present, because getUnityActivity throws NullPointerException
     * otherwise; the storage capacity comes from trimCount, which is 1000 when the JSON omits it.
     */
    public Console(ConsoleSettings settings) {
        mSettings = settings;

        final Activity activity = getUnityActivity();
        mLogStorage = new ConsoleLogStorage(mSettings.getTrimCount());

        ViewGroup gameView = UnityHelper.getUnityPlayerView(activity);
        GestureRecognizer gestureRecognizer = GestureRecognizerFactory.create(activity, mSettings.getGesture());
        gestureRecognizer.setListener(new GestureRecognizer.OnGestureListener() {
            @Override
            public void onGesture(GestureRecognizer recognizer) {
                show();
            }
        });
        // Replaces any touch listener already set on the player view; a recognized gesture then
        // calls show().
        gameView.setOnTouchListener(gestureRecognizer);
    }

    /**
     * Callable from any thread because the work runs through runOnUiThread; a call while the
     * console is already visible only hides the warning popup and returns early.
     */
    public void show() {
        final Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The warning popup is dismissed first so it does not remain over the opened
                // console.
                Console.this.hideWarningView();

                ViewGroup viewRoot = activity.findViewById(R.id.native_console_log_view);
                // A null root means the console was never built or close() removed it, so the
                // whole view tree and its listeners are rebuilt here.
                if (viewRoot == null) {
                    ViewGroup unityView = UnityHelper.getUnityPlayerView(activity);
                    Objects.requireNonNull(unityView, "Unity player view not found");
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // Inflating with a root attaches the layout to the player view and returns
                    // that player view, so the console root is then looked up inside it by id.
                    viewRoot = (ViewGroup) UIUtils.findViewById(inflater.inflate(R.layout.layout_native_console_log_view, unityView), R.id.native_console_log_view);

                    // Setup list view.
                    LinearLayout listContainer = (LinearLayout) UIUtils.findViewById(viewRoot, R.id.native_console_log_view_list_container);
                    ListView listView = new ListView(activity);
                    // setFilter and getFilteredLogText later find the list by this id to reach its
                    // data source.
                    listView.setId(R.id.native_console_log_list_view);
                    listView.setDivider(null);
                    listView.setDividerHeight(0);
                    listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
                    listView.setScrollingCacheEnabled(false);
                    // A new filtered source on each build, so a rebuilt console starts with the
                    // default filter that shows every entry.
                    ConsoleLogFilteredDataSource dataSource = new ConsoleLogFilteredDataSource(mLogStorage);
                    listView.setAdapter(new ConsoleLogAdapter(dataSource));
                    listContainer.addView(listView, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    // Setup ui.
                    ConsoleViewPresenter viewPresenter = new ConsoleViewPresenter(viewRoot, mLogStorage);
                    // The presenter hears every storage change from now on; removeConsoleView
                    // clears these listeners when the view is discarded.
                    mLogStorage.registerChangeListener(viewPresenter);
                    viewRoot.setFocusable(true);
                    viewRoot.setFocusableInTouchMode(true);
                    ConsoleViewController viewController = new ConsoleViewController(Console.this);
                    viewController.bindView(viewRoot);

                    TextView statusBar = (TextView) UIUtils.findViewById(viewRoot, R.id.native_console_status_bar);
                    // The status bar's text from the layout serves as a String.format pattern and
                    // is formatted with "1.0" as its only argument.
                    String formatString = statusBar.getText().toString();
                    statusBar.setText(String.format(formatString, "1.0"));

                    ToggleImageButton lockButton = (ToggleImageButton) UIUtils.findViewById(viewRoot, R.id.native_console_button_lock);
                    lockButton.setOnDrawable(activity.getResources().getDrawable(R.drawable.native_console_icon_button_lock));
                    lockButton.setOffDrawable(activity.getResources().getDrawable(R.drawable.native_console_icon_button_unlock));
                    // The button starts in the presenter's current scroll-lock state; on each
                    // change the presenter's flag is flipped from its own value rather than read
                    // from the button.
                    lockButton.setOn(viewPresenter.getScrollLocked());
                    lockButton.setOnStateChangeListener(new ToggleImageButton.OnStateChangeListener() {
                        @Override
                        public void onStateChanged(ToggleImageButton button) {
                            viewPresenter.setScrollLocked(!viewPresenter.getScrollLocked());
                        }
                    });

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ConsoleLogEntry entry = (ConsoleLogEntry) parent.getAdapter().getItem(position);
                            DialogFactory.createLogDetailsDialog(view.getContext(), entry).show();
                        }
                    });
                }

                // Already visible: the method stops here so the open animation does not replay.
                if (viewRoot.getVisibility() == View.VISIBLE) return;
                viewRoot.setVisibility(View.VISIBLE);
                viewRoot.requestFocus();

                // Null when the gesture setting has no known swipe suffix; the console then
                // appears without animation.
                Animation anim = mSettings.getOpenAnimation(activity);
                if(anim != null) {
                    viewRoot.startAnimation(anim);
                }
            }
        });
    }

    /**
     * Only hides the console: the view and its listeners stay, so the list keeps following new
     * entries and the next show() reuses it as it is.
     */
    public void hide() {
        final Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final View viewRoot = activity.findViewById(R.id.native_console_log_view);
                if (viewRoot == null) return;

                // With an animation, GONE is set only when it ends, so the view stays VISIBLE, and
                // isConsoleViewShown stays true, while it slides out.
                Animation anim = mSettings.getCloseAnimation(activity);
                if(anim != null) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            viewRoot.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    viewRoot.startAnimation(anim);
                } else {
                    viewRoot.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Unlike hide(), discards the console view after the close animation, so the next show()
     * rebuilds it; the logged entries stay in the storage.
     */
    public void close() {
        final Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final View viewRoot = activity.findViewById(R.id.native_console_log_view);
                if (viewRoot == null) return;

                Animation anim = mSettings.getCloseAnimation(activity);
                if(anim != null) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            removeConsoleView();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    viewRoot.startAnimation(anim);
                } else {
                    removeConsoleView();
                }
            }
        });
    }

    /**
     * The list is looked up by id, so it must have been built by show() and not since removed by
     * close().
     */
    public void setFilter(final boolean showInfos, final boolean showWarnings, final boolean showErrors, final String matchingText) {
        Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ListView listView = getUnityActivity().findViewById(R.id.native_console_log_list_view);
                ConsoleLogFilteredDataSource adapterDataSource = (ConsoleLogFilteredDataSource) ((ConsoleLogAdapter) listView.getAdapter()).getDataSource();
                // The live filter object is edited in place and handed back, because setFilter
                // lowercases the text, rebuilds the filtered copy and notifies listeners.
                ConsoleLogFilteredDataSource.LogEntryFilter filter = adapterDataSource.getFilter();
                filter.showInfos = showInfos;
                filter.showWarnings = showWarnings;
                filter.showErrors = showErrors;
                filter.matchingText = matchingText;
                adapterDataSource.setFilter(filter);
            }
        });
    }

    /**
     * The type byte goes into the entry unchanged; its value drives the counters, the filter and
     * the warning popup.
     */
    public void logMessage(byte type, String message, String trace) {
        logMessage(new ConsoleLogEntry(type, message, trace));
    }

    /**
     * Entries from any thread are appended on the UI thread in posting order, and the warning
     * check runs right after each append, against the console's visibility at that moment.
     */
    public void logMessage(final ConsoleLogEntry entry) {
        Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLogStorage.addEntry(entry);
                if (shouldShowWarning(entry.type)) {
                    showWarningView(entry);
                }
            }
        });
    }

    public void clear() {
        Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLogStorage.clear();
            }
        });
    }

    /**
     * Off the main thread it reruns itself on the UI thread through readOnUiThread and waits for
     * the result.
     */
    public String getLogText() {
        if (!Looper.getMainLooper().isCurrentThread()) return readOnUiThread(this::getLogText);
        // Each stored entry gives one line; for example an entry a and a type 4 entry b whose
        // trace is t give a, b and t, each followed by a newline.
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < mLogStorage.size(); ++i) {
            ConsoleLogEntry entry = mLogStorage.getEntry(i);

            result.append(entry.message);
            // Only type 4 entries carry their stack trace into the text; entries of other types
            // give just the message.
            if (entry.type == 4 && entry.hasStackTrace()) {
                result.append('\n').append(entry.stackTrace);
            }
            result.append('\n');
        }

        return result.toString();
    }

    /**
     * Same format as getLogText but over the list's data source, so an active filter limits the
     * lines and without one every stored entry is returned.
     */
    public String getFilteredLogText() {
        if (!Looper.getMainLooper().isCurrentThread()) return readOnUiThread(this::getFilteredLogText);
        ListView listView = getUnityActivity().findViewById(R.id.native_console_log_list_view);
        ConsoleLogFilteredDataSource adapterDataSource = (ConsoleLogFilteredDataSource) ((ConsoleLogAdapter) listView.getAdapter()).getDataSource();
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < adapterDataSource.getEntryCount(); ++i) {
            ConsoleLogEntry entry = adapterDataSource.getEntry(i);

            result.append(entry.message);
            if (entry.type == 4 && entry.hasStackTrace()) {
                result.append('\n').append(entry.stackTrace);
            }
            result.append('\n');
        }

        return result.toString();
    }

    /**
     * Not run on the UI thread; the new mode is read by shouldShowWarning for entries checked
     * after the change.
     */
    public void setPopupDisplayMode(String mode) {
        mSettings.updateDisplayMode(mode);
    }

    /**
     * Throws NullPointerException with a message instead of returning null, so each caller can use
     * the result directly.
     */
    private Activity getUnityActivity() {
        Activity activity = UnityHelper.getUnityActivity();
        Objects.requireNonNull(activity, "Unity activity not found");
        return activity;
    }

    /**
     * The storage and the list view are touched only on the UI thread, so a caller on another
     * thread waits there for the text, which then also holds its earlier posted calls.
     */
    private String readOnUiThread(Callable<String> reader) {
        FutureTask<String> task = new FutureTask<String>(reader);
        getUnityActivity().runOnUiThread(task);
        try {
            // The caller waits until the UI thread has run the reader; an exception from the
            // reader or an interrupt of the waiting thread is rethrown as IllegalStateException.
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs on the UI thread, either straight from close() or from the end callback of the close
     * animation.
     */
    private void removeConsoleView() {
        Activity activity = getUnityActivity();
        View viewRoot = activity.findViewById(R.id.native_console_log_view);
        if (viewRoot == null) return;

        viewRoot.setVisibility(View.GONE);
        // Drops every storage listener, among them this view's presenter and filtered data source,
        // so the discarded views stop receiving updates; the next show() registers fresh ones.
        mLogStorage.clearChangeListeners();
        ViewGroup unityView = UnityHelper.getUnityPlayerView(activity);
        Objects.requireNonNull(unityView, "Unity player view not found");
        unityView.removeView(viewRoot);
    }

    /**
     * Builds the warning popup inside the player view once and reuses it afterwards; each call
     * replaces its text with the newest entry's message and makes it visible.
     */
    private void showWarningView(ConsoleLogEntry logEntry) {
        Activity activity = getUnityActivity();
        View viewRoot = activity.findViewById(R.id.native_console_warning_view);
        if (viewRoot == null) {
            ViewGroup unityView = UnityHelper.getUnityPlayerView(activity);
            Objects.requireNonNull(unityView, "Unity player view not found");
            LayoutInflater inflater = activity.getLayoutInflater();
            viewRoot = UIUtils.findViewById(inflater.inflate(R.layout.layout_native_console_warning_view, unityView), R.id.native_console_warning_view);
            viewRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Swallow all touches so they don't reach the game view
                    return true;
                }
            });

            UIUtils.findViewById(viewRoot, R.id.native_console_warning_button_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The details button closes the popup and opens the full console.
                    hideWarningView();
                    show();
                }
            });
            UIUtils.findViewById(viewRoot, R.id.native_console_warning_button_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideWarningView();
                }
            });
        }

        TextView textMessage = (TextView) UIUtils.findViewById(viewRoot, R.id.native_console_warning_text_message);
        textMessage.setText(logEntry.message);
        viewRoot.setVisibility(View.VISIBLE);
    }

    private void hideWarningView() {
        Activity activity = getUnityActivity();
        View viewRoot = activity.findViewById(R.id.native_console_warning_view);
        if (viewRoot != null) {
            viewRoot.setVisibility(View.GONE);
        }
    }

    /**
     * A view hidden by hide() or removed by close() counts as not shown, but one still running its
     * close animation counts as shown.
     */
    private boolean isConsoleViewShown() {
        Activity activity = getUnityActivity();
        View viewRoot = activity.findViewById(R.id.native_console_log_view);
        return viewRoot != null && viewRoot.getVisibility() == View.VISIBLE;
    }

    /**
     * Nothing shows while the console is visible or when the entry fails isErrorType; otherwise,
     * for example, ERRORS mode accepts such an entry of type 0 or 1 but not type 4, EXCEPTIONS
     * mode accepts only type 4, and ALL accepts any of them.
     */
    private boolean shouldShowWarning(byte entryType) {
        boolean shouldShow = false;
        if (isConsoleViewShown()) return shouldShow;
        if (!ConsoleLogType.isErrorType(entryType)) return shouldShow;
        switch (mSettings.getDisplayMode()) {
            case NONE:
            default:
                break;
            case ALL:
                shouldShow = true;
                break;
            case ERRORS:
                shouldShow = entryType == 0 || entryType == 1;
                break;
            case EXCEPTIONS:
                shouldShow = entryType == 4;
                break;
        }
        return shouldShow;
    }
}
