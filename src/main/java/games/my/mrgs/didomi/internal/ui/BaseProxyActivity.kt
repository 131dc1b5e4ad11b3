package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.os.Bundle

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener

/**
 * Hosts the consent SDK's UI for an activity that can't: the proxy's listener is registered with
 * the SDK while the activity lives.
 */
abstract class BaseProxyActivity : Activity() {

    abstract fun getDidomiListener(): EventListener

    abstract fun setDidomiListener(listener: EventListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Didomi.getInstance().addEventListener(getDidomiListener())
    }

    override fun onDestroy() {
        Didomi.getInstance().removeEventListener(getDidomiListener())
        super.onDestroy()
    }

    protected fun closeActivity() {
        finish()
    }
}
