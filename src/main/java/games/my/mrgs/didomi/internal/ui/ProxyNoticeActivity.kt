/*
 * Hosts the Didomi consent notice in an activity of its own. start launches it, onCreate hands the
 * activity to Didomi.getInstance().setupUI, and the listener exposed through getDidomiListener
 * closes the activity after a hide-notice event.
 */
package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.HideNoticeEvent
import io.didomi.sdk.events.ShowNoticeEvent

class ProxyNoticeActivity : BaseProxyActivity() {

    private var didomiListener: EventListener = object : EventListener() {
        override fun showNotice(event: ShowNoticeEvent) {
            super.showNotice(event)
        }

        // The SDK's visibility flag is checked rather than the event alone, so the activity closes
        // only once the SDK reports that the notice is no longer shown.
        override fun hideNotice(event: HideNoticeEvent) {
            val isNoticeVisible = Didomi.getInstance().isNoticeVisible()
            if (!isNoticeVisible) {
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
        Didomi.getInstance().setupUI(this)
    }

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, ProxyNoticeActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
