/*
 * Drives the two consent proxy activities from the running game. Each start call launches a proxy
 * that shows the notice or the preferences view through the Didomi stub, and answering it from the
 * UI hides that view and finishes the proxy. The game activity is set up fresh before each test.
 */
package games.my.mrgs.didomi.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvera.nativeservices.MainActivity;

import io.didomi.sdk.Didomi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivitiesTest {
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, or null when
     * there is none. Buttons are TextViews, so this also finds the stub's buttons.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Robolectric records started activities without launching them, so this takes the game's next
     * started intent, checks that it targets the expected proxy and builds that proxy through its
     * full setup.
     */
    private <T extends Activity> T startedProxy(Class<T> type) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void noticeProxyClosesOnceTheNoticeIsAnswered() {
        ProxyNoticeActivity.Companion.start(game);
        ProxyNoticeActivity proxy = startedProxy(ProxyNoticeActivity.class);
        // The notice shows once the proxy is created, and the proxy stays open until the notice is
        // answered.
        assertTrue(Didomi.getInstance().isNoticeVisible());
        assertFalse(proxy.isFinishing());

        // Clicking Agree records the choice, removes the notice and fires hideNotice, after which
        // the proxy is finishing.
        find(proxy.getWindow().getDecorView(), "Agree").performClick();
        assertFalse(Didomi.getInstance().isNoticeVisible());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void preferencesProxyShowsTheViewAndClosesWithIt() {
        ProxyPreferenceActivity.Companion.start(game, "purposes");
        ProxyPreferenceActivity proxy = startedProxy(ProxyPreferenceActivity.class);
        assertTrue(Didomi.getInstance().isPreferencesVisible());
        View decor = proxy.getWindow().getDecorView();
        // The text carries the view name passed to start.
        assertTrue(find(decor, "Preferences: purposes") != null);

        find(decor, "Close").performClick();
        assertFalse(Didomi.getInstance().isPreferencesVisible());
        assertTrue(proxy.isFinishing());
    }
}
