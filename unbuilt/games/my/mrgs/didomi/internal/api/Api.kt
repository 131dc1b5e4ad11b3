/*
 * Decides whether Didomi should be initialized. shouldInitializeDidomi runs on the IO dispatcher
 * and first reads "showDidomi" from the saved compliance JSON. Any failure there falls back to the
 * cached server answer, and failing that to a POST to checkDidomi.php. Only a successfully parsed
 * server answer is stored in the field, and it is shared across calls.
 */
package games.my.mrgs.didomi.internal.api

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSApplication
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.RetryRequestInterceptorV2
import games.my.mrgs.internal.api.postJsonObject
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.api.timeout
import games.my.mrgs.utils.optional.Optional

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class Api(private val hosts: MRGSHost) {

    private val httpClient = RestClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(RetryRequestInterceptorV2())
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    /**
     * Null means there is no server answer yet. Because it is set only after a successful parse,
     * failed checks are tried again on the next call.
     */
    private var shouldInitializeDidomi: Boolean? = null

    // Uses "showDidomi" from the saved compliance state; without it, asks the server
    // once and caches the answer, defaulting to true if the request fails
    suspend fun shouldInitializeDidomi(context: Context, didomiKey: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val prefs = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
                // The !! turns a missing value into an exception caught below, so absent state
                // takes the same path as unreadable JSON.
                val latestData = prefs.getString("latest_compliance", null)!!
                val json = JSONObject(latestData)
                // Only 1 counts as true; 0 or 2 give false. This answer is not written to the
                // cached field.
                json.getInt("showDidomi") == 1
            } catch (error: Exception) {
                Log.d("MRGSDidomi", "Couldn't read compliance info, cause: ${error.message}")
                // Returns the cached server answer from the withContext block and skips the
                // network request.
                shouldInitializeDidomi?.let { return@withContext it }
                val checkUrl = buildString {
                    append(hosts.mrgsHost)
                    append("pub/checkDidomi.php")

                    val gdprHash: Optional<String> = MRGSIDCache.getGDPRHash()
                    // The query parameter is added only when a GDPR hash is present.
                    gdprHash.takeIf { it.isPresent }?.let {
                        append("?gdprHash=${it.get()}")
                    }
                }

                val mrgs = MRGSApplication.getInstance()
                val request = HttpRequest {
                    url(checkUrl)
                    postJsonObject(MediaType.APPLICATION_JSON) {
                        put("didomiAppKey", didomiKey)
                        put("appVersion", mrgs.applicationVersion)
                        put("appBuild", mrgs.applicationBuild)
                        put("libVersion", "6.26.0:11421")
                    }
                    timeout {
                        connectTimeout = TimeUnit.SECONDS.toMillis(15)
                        readTimeout = TimeUnit.SECONDS.toMillis(15)
                        requestTimeout = TimeUnit.SECONDS.toMillis(20)
                    }
                    retry { noRetry() }
                }

                try {
                    // execute blocks, which the IO dispatcher accommodates. A null body throws and
                    // takes the catch below.
                    val response = httpClient.newCall(request).execute().body()!!

                    val json = JSONObject(response)
                    val didomiResp = json.getJSONObject("response")
                    (didomiResp.getInt("showDidomi") == 1)
                        .also { shouldInitializeDidomi = it }
                } catch (error: Exception) {
                    Log.d("MRGSDidomi", "Couldn't check didomi, cause: ${error.message}")
                    // A network or parse failure defaults to true and is not cached, so the next
                    // call asks the server again.
                    true
                }
            }
        }
    }
}
