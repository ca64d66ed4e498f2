package eu.fenrilio.myplayer

import android.content.Context
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * The shared HTTP client of the app, built lazily and rebuilt after [reset].
 *
 * Redirects are followed, connect fails fast and reads get a longer timeout; callers that need
 * other timeouts derive a client from the shared one with [client].
 */
object Net {

    // DNS modes as stored in Settings; "" means the system resolver.
    const val DNS_SYSTEM = ""
    const val DNS_CLOUDFLARE = "cloudflare"
    const val DNS_GOOGLE = "google"
    const val DNS_CUSTOM = "custom"

    private lateinit var app: Context
    @Volatile private var _client: OkHttpClient? = null
    private val lock = Any()

    /** Ring of recent host resolutions, newest first. */
    val log = ArrayDeque<Resolution>()

    fun init(context: Context) {
        app = context.applicationContext
        DohDns.init(app)
    }

    /**
     * Double-checked: the volatile read skips the lock once built, and the second check inside
     * keeps concurrent first calls to one build.
     */
    val client: OkHttpClient get() = _client ?: synchronized(lock) { _client ?: build().also { _client = it } }

    /**
     * A client sharing the pool but with its own timeouts. `newBuilder` shares the connection/thread
     * pools of the shared client.
     */
    fun client(connectMs: Long, readMs: Long): OkHttpClient = client.newBuilder()
        .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
        .readTimeout(readMs, TimeUnit.MILLISECONDS)
        .build()

    /**
     * The resolver is chosen once per build, so a DNS mode change only applies after reset.
     */
    private fun build(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        // System resolver for the system mode, the DoH resolver for every other mode.
        .dns(if (Settings.dnsMode == DNS_SYSTEM) Dns.SYSTEM else DohDns)
        .addInterceptor { chain ->
            chain.request().let {
                // Default User-Agent when the caller set none.
                if (it.header("User-Agent") == null)
                    // Only fills a missing User-Agent; a caller's own header is passed through
                    // untouched.
                    chain.proceed(it.newBuilder().header("User-Agent", "MyPlayer/${BuildConfig.VERSION_NAME}").build())
                else chain.proceed(it)
            }
        }
        .build()

    /** Drops the shared client and the DNS cache so the next use picks up the current DNS mode. */
    fun reset() {
        // Clients already handed out, including ones derived with timeouts, keep their old
        // resolver.
        synchronized(lock) { _client = null }
        // Cleared after the client is dropped so the rebuilt client does not resolve from stale
        // cached addresses.
        DohDns.clearCache()
    }

    fun modeLabel(context: android.content.Context): String = when (Settings.dnsMode) {
        DNS_CLOUDFLARE -> context.getString(R.string.dns_cloudflare)
        DNS_GOOGLE -> context.getString(R.string.dns_google)
        DNS_CUSTOM -> context.getString(R.string.dns_custom) + " (" + Settings.dnsCustomUrl + ")"
        else -> context.getString(R.string.dns_system)
    }

    internal fun record(r: Resolution) {
        synchronized(log) {
            log.addFirst(r)
            // Caps the ring at 40; the oldest entries fall off the tail.
            while (log.size > 40) log.removeLast()
        }
    }

    /** Most recent recorded resolution for a host, matched ignoring case. */
    fun lastResolution(host: String): Resolution? = synchronized(log) {
        // The log is newest first, so the first match is the latest resolution.
        log.firstOrNull { it.host.equals(host, ignoreCase = true) }
    }

    data class Resolution(
        val host: String,
        val addresses: List<String>,
        val source: String,
        val millis: Long,
        val at: Long = System.currentTimeMillis(),
    )
}
