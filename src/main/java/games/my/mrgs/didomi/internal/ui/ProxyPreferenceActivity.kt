/*
 * Hosts the Didomi preferences screen. start stores the optional view name in the "view" extra,
 * and onCreate reads it back and passes it, with this activity, to showPreferences. The listener
 * closes the activity after a hide-preferences event, but only when the SDK reports that
 * preferences are no longer visible.
 */
package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.HidePreferencesEvent

class ProxyPreferenceActivity : BaseProxyActivity() {

    private var didomiListener: EventListener = object : EventListener() {
        override fun hidePreferences(event: HidePreferencesEvent) {
            val isPreferencesVisible = Didomi.getInstance().isPreferencesVisible()
            if (isPreferencesVisible.not()) {
                closeActivity()
            }
        }
    }

    override fun getDidomiListener(): EventListener = didomiListener

    override fun setDidomiListener(listener: EventListener) {
        didomiListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as null and is passed on unchanged.
        val view: String? = intent.getStringExtra("view")
        Didomi.getInstance().showPreferences(this, view)
    }

    companion object {
        fun start(activity: Activity, view: String?) {
            val intent = Intent(activity, ProxyPreferenceActivity::class.java)
            intent.putExtra("view", view)
            activity.startActivity(intent)
        }
    }
}
