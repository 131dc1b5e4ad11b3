/*
 * Wraps the Didomi consent SDK singleton for the MRGS service and decides whether its
 * initialization goes ahead. Construction registers a one-shot ready listener plus the
 * re-initializer, event logger, consent manager and a third-party adapter on Didomi. setup stores
 * the application and parameters, then setupInternal starts an optional timeout coroutine and an
 * optional country-check coroutine before calling Didomi.initialize. The first of ready, timeout
 * or a negative country answer wins: ready cancels both jobs, while either trigger cancels the
 * other and reports a skipped initialization to the consent manager and, on the UI thread, to the
 * listener from setOnDidomiListener. Consent queries return fixed fallbacks when Didomi throws.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

import androidx.fragment.app.FragmentActivity

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.didomi.internal.api.Api
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSThreadUtil

import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.CurrentUserStatus
import io.didomi.sdk.models.UserStatus

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MRGSDidomiImpl : MRGSDidomi() {
    private var applicationContext: Application? = null
    private var initializeParams: DidomiInitializeParameters? = null
    private var initTimeout: Int = 0
    private var checkCountryBeforeInit: Boolean = false
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later setup calls can
     * still launch timeout and country jobs.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSDidomi"))
    /**
     * Null means no timeout is pending; it is set under the lock and cleared when it fires, when
     * Didomi becomes ready, or when the country check skips initialization.
     */
    private var initTimeoutJob: Job? = null
    private var checkCountryJob: Job? = null
    private val api: Api
    private val didomi: Didomi = Didomi.getInstance()
    private val consentManager: ConsentManager
    private val eventLogger: EventLogger
    private val autoReInitializer: AutoReInitializer
    /**
     * Holds the adapter wrapping the caller's listener rather than the listener itself, so the
     * same object can be removed from Didomi later.
     */
    private var onDidomiListener: ThirdPartyLibraryInitializerAdapter? = null

    init {
        val host: MRGSHost = (MRGService.getInstance() as MRGServiceImpl).host
        api = Api(host)
        // Didomi reaches onReInitialize through this callback, which reuses the context and
        // parameters stored by setup.
        autoReInitializer = AutoReInitializer(didomi) { onReInitialize() }
        consentManager = ConsentManager(didomi)
        eventLogger = EventLogger(didomi)

        didomi.addEventListener(object : EventListener() {
            // The flag lets the cancellation below run only on the first ready event, even if
            // Didomi reports ready again after a re-initialization.
            val isReadyCalled = AtomicBoolean(false)

            override fun ready(event: ReadyEvent) {
                if (isReadyCalled.compareAndSet(false, true)) {
                    // Uses the same monitor as runInitTimeout and checkCountry, so a job cannot be
                    // launched between their isReady check and this cancellation.
                    synchronized(this@MRGSDidomiImpl) {
                        initTimeoutJob?.let {
                            it.cancel()
                            Log.d("MRGSDidomi", "Init timeout canceled")
                            initTimeoutJob = null
                        }
                        checkCountryJob?.let {
                            it.cancel()
                            Log.d("MRGSDidomi", "Country checking canceled")
                            checkCountryJob = null
                        }
                    }
                }
            }
        })
        didomi.addEventListener(autoReInitializer)
        didomi.addEventListener(eventLogger)
        didomi.addEventListener(consentManager)
        // This adapter is built from the consent manager and stays registered, separate from the
        // one setOnDidomiListener swaps.
        didomi.addEventListener(ThirdPartyLibraryInitializerAdapter(didomi, consentManager))
    }


    /**
     * Before the first setup both stored values are null, so the !! throws, the exception is
     * caught and logged, and no re-initialization happens.
     */
    fun onReInitialize() {
        try {
            val context = applicationContext!!
            val params = initializeParams!!
            setupInternal(context, params)
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi, re-initialization skipped, cause: ${e.message}")
        }
    }

    fun onStart() {
        eventLogger.onStart()
    }

    /**
     * Zero or negative disables the timeout; the value is read only when setupInternal runs, so it
     * must be set before setup to count.
     */
    override fun setInitTimeout(timeoutInSeconds: Int) {
        Log.d("MRGSDidomi", "#setInitTimeout: $timeoutInSeconds")
        initTimeout = timeoutInSeconds
    }

    /**
     * Also read only inside setupInternal, so changing it after setup affects only a later setup
     * or re-initialization.
     */
    override fun setCheckCountryBeforeInit(value: Boolean) {
        Log.d("MRGSDidomi", "#setCheckCountryBeforeInit: $value")
        checkCountryBeforeInit = value
    }

    override fun setAutoReInitialize(isEnabled: Boolean) {
        MRGSLog.d("MRGSDidomi#setAutoReInitialize: $isEnabled")
        autoReInitializer.setAutoReInitializeEnabled(isEnabled)
    }

    override fun addEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.addEventListener(listener)
    }

    override fun removeEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.removeEventListener(listener)
    }

    /**
     * Removes the previous adapter first, so at most one is registered; passing null only removes
     * it.
     */
    override fun setOnDidomiListener(listener: MRGSDidomiListener?) {
        MRGSLog.function()
        val oldListener = this.onDidomiListener
        if (oldListener != null) {
            didomi.removeEventListener(oldListener)
        }
        val newListener = listener?.let {
            ThirdPartyLibraryInitializerAdapter(didomi, it)
                .also { newListener -> didomi.addEventListener(newListener) }
        }
        this.onDidomiListener = newListener
    }

    @Deprecated("Deprecated in Java")
    override fun getUserStatus(): UserStatus? {
        MRGSLog.function()
        return try {
            didomi.userStatus
        } catch (t: Exception) {
            MRGSLog.d("MRGSDidomi#getUserStatus failed, cause: $t")
            null
        }
    }

    override fun getCurrentUserStatus(): CurrentUserStatus? {
        MRGSLog.function()
        return try {
            didomi.currentUserStatus
        } catch (t: Exception) {
            MRGSLog.d("MRGSDidomi#getCurrentUserStatus failed, cause: $t")
            null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun isConsentRequired(): Boolean {
        // Any failure reads as true, so hasAcceptedAdvertising asks for the user's consent
        // instead of answering true without it.
        MRGSLog.function()
        return try {
            didomi.isConsentRequired
        } catch (t: Exception) {
            MRGSLog.d("MRGSDidomi#isConsentRequired failed, cause: $t")
            true
        }
    }

    /**
     * A failure reads as false, so callers will not try to collect a status they cannot get.
     */
    override fun shouldUserStatusBeCollected(): Boolean {
        MRGSLog.function()
        return try {
            didomi.shouldUserStatusBeCollected()
        } catch (t: Exception) {
            MRGSLog.d("MRGSDidomi#shouldUserStatusBeCollected failed, cause: $t")
            false
        }
    }

    /**
     * When consent is not required this returns true without reading purposes; otherwise the
     * "cookies" purpose decides, and any exception gives false.
     */
    override fun hasAcceptedAdvertising(): Boolean {
        MRGSLog.function()
        if (!isConsentRequired()) {
            return true
        }
        return try {
            val purposes = didomi.userStatus.purposes
            hasAcceptedPurpose(purposes, "cookies")
        } catch (t: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedAdvertising failed, cause: $t")
            false
        }
    }

    /**
     * Needs consent for advertising plus both profiling purposes; && stops at the first refusal,
     * and an exception from any of them gives false.
     */
    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        MRGSLog.function()
        if (!isConsentRequired()) {
            return true
        }
        return try {
            val purposes = didomi.userStatus.purposes
            hasAcceptedAdvertising() &&
                    hasAcceptedPurpose(purposes, "create_ads_profile") &&
                    hasAcceptedPurpose(purposes, "select_personalized_ads")
        } catch (t: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedPersonalizedAdvertising failed, cause: $t")
            false
        }
    }

    override fun hasAcceptedAgreement(): Boolean {
        MRGSLog.function()
        return hasAcceptedAgreement(didomi)
    }

    /**
     * An empty key fails require with IllegalArgumentException before Didomi is touched.
     */
    override fun setup(context: Context, apiKey: String) {
        MRGSLog.function()
        require(apiKey.isNotEmpty()) { "Didomi apiKey cannot be null or empty." }
        setup(context, DidomiInitializeParameters(apiKey))
    }

    override fun setup(context: Context, params: DidomiInitializeParameters) {
        MRGSLog.function()
        // The application is captured on the first call only, so later calls keep it, while params
        // are replaced every time and used by re-initialization.
        if (applicationContext == null) {
            applicationContext = context.applicationContext as Application
        }
        initializeParams = params
        setupInternal(applicationContext!!, params)
    }

    /**
     * Both triggers are launched before initialize so they race it; exceptions are logged and
     * never reach the caller.
     */
    fun setupInternal(application: Application, params: DidomiInitializeParameters) {
        try {
            Log.d("MRGSDidomi", "Starting initialization")
            runInitTimeout()
            checkCountry(application, params)
            didomi.initialize(application, params)
        } catch (t: Exception) {
            Log.e("MRGSDidomi", "Couldn't initialize Didomi cause: ${t.message}", t)
        }
    }

    /**
     * Checks without the lock for the common case, then checks again inside it so two concurrent
     * setups cannot start two timeout jobs.
     */
    private fun runInitTimeout() {
        val initTimeout = initTimeout
        if (didomi.isReady || initTimeout <= 0 || initTimeoutJob != null) return
        synchronized(this) {
            val currentTimeout = this.initTimeout
            if (didomi.isReady || currentTimeout <= 0 || initTimeoutJob != null) return
            Log.d("MRGSDidomi", "Starting initialization timeout: $currentTimeout")
            // Skip initialization if Didomi isn't ready after the timeout (in seconds)
            initTimeoutJob = coroutineScope.launch {
                // The Long factor keeps the millisecond value from overflowing Int: a timeout of
                // 30 gives a delay of 30000 ms.
                delay(currentTimeout * 1000L)
                onInitTimeoutReached()
            }
        }
    }

    /**
     * Runs on a Dispatchers.Default thread; if Didomi became ready during the delay it does
     * nothing, otherwise it stops the country check and reports TIMEOUT.
     */
    private fun onInitTimeoutReached() {
        initTimeoutJob = null
        synchronized(this) {
            if (didomi.isReady) {
                Log.d("MRGSDidomi", "Couldn't stop Didomi init by timeout, cause: Didomi is ready now.")
                return
            }
        }
        Log.d("MRGSDidomi", "Init timeout trigger was reached.")
        checkCountryJob?.run {
            cancel()
            checkCountryJob = null
        }
        consentManager.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.TIMEOUT)
        // Only the app listener is called on the UI thread; the consent manager above is notified
        // on the coroutine thread.
        ThreadUtils.runOnUiThread {
            onDidomiListener?.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.TIMEOUT)
        }
    }

    /**
     * Mirrors runInitTimeout: a disabled flag, a ready Didomi or a pending check all return early,
     * rechecked under the lock.
     */
    private fun checkCountry(application: Application, params: DidomiInitializeParameters) {
        var enabled = checkCountryBeforeInit
        if (didomi.isReady || enabled == false || checkCountryJob != null) return
        synchronized(this) {
            enabled = checkCountryBeforeInit
            if (didomi.isReady || enabled == false || checkCountryJob != null) return
            Log.d("MRGSDidomi", "Starting country checking")
            checkCountryJob = coroutineScope.launch {
                val shouldInitialize = api.shouldInitializeDidomi(application, params.apiKey)
                // If ready or the timeout cancelled this job while the API call was running, its
                // answer is dropped.
                if (isActive) {
                    onCheckCountryResult(shouldInitialize)
                }
            }
        }
    }

    /**
     * A true answer lets initialization continue; false skips it with NOT_TCF_COUNTRY unless
     * Didomi is already ready, and stops the pending timeout.
     */
    private fun onCheckCountryResult(shouldInitialize: Boolean) {
        checkCountryJob = null
        if (shouldInitialize) {
            Log.d("MRGSDidomi", "Couldn't stop Didomi init by country, cause: Didomi should be initialized.")
            return
        }
        synchronized(this) {
            if (didomi.isReady) {
                Log.d("MRGSDidomi", "Couldn't stop Didomi init by country, cause: Didomi is ready now.")
                return
            }
        }
        Log.d("MRGSDidomi", "Check country trigger was reached.")
        initTimeoutJob?.run {
            cancel()
            initTimeoutJob = null
        }
        consentManager.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.NOT_TCF_COUNTRY)
        ThreadUtils.runOnUiThread {
            onDidomiListener?.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.NOT_TCF_COUNTRY)
        }
    }

    /**
     * Didomi's UI setup must run on the main thread, so it is posted there and failures are only
     * logged.
     */
    override fun showNotice(activity: FragmentActivity) {
        MRGSLog.function()
        MRGSThreadUtil.runOnUiThread {
            try {
                didomi.setupUI(activity)
            } catch (t: Exception) {
                MRGSLog.error("MRGSDidomi#showNotice failed, cause: ${t.message}", t)
            }
        }
    }

    /**
     * Activities that are not FragmentActivity cannot host Didomi's UI directly, so after ready a
     * proxy activity shows the notice, and only when the status should be collected.
     */
    override fun showNotice(activity: Activity) {
        MRGSLog.function()
        if (activity is FragmentActivity) {
            showNotice(activity)
        } else {
            onSafeReady(didomi) {
                if (didomi.shouldUserStatusBeCollected()) {
                    ProxyNoticeActivity.start(activity)
                }
            }
        }
    }

    override fun showPreferences(activity: FragmentActivity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: Activity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    /**
     * Waits for Didomi to be ready, then opens preferences on the UI thread; a null view passes
     * null, leaving the choice of screen to Didomi.
     */
    override fun showPreferences(activity: FragmentActivity, view: MRGSDidomi.Views?) {
        MRGSLog.function()
        onSafeReady(didomi) {
            MRGSThreadUtil.runOnUiThread {
                try {
                    didomi.showPreferences(activity, view?.originalView)
                } catch (t: Exception) {
                    MRGSLog.error("MRGSDidomi#showPreferences failed, cause: ${t.message}", t)
                }
            }
        }
    }

    /**
     * Non-fragment activities go through a proxy activity after ready, which receives the Didomi
     * view taken from type.
     */
    override fun showPreferences(activity: Activity, type: MRGSDidomi.Views?) {
        MRGSLog.function()
        if (activity is FragmentActivity) {
            showPreferences(activity, type)
        } else {
            onSafeReady(didomi) {
                ProxyPreferenceActivity.start(activity, type?.originalView)
            }
        }
    }

    /**
     * Only resets Didomi; the stored context, parameters, timeout and country settings stay as
     * they were.
     */
    override fun reset() {
        didomi.reset()
    }

    override fun enableFirebaseConsentSetting(isEnabled: Boolean) {
        consentManager.enableFirebaseConsentSetting(isEnabled)
    }
}
