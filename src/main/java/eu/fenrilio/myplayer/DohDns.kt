package eu.fenrilio.myplayer

import android.content.Context
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Résolveur DNS-over-HTTPS (API JSON `?name=…&type=A`) du client partagé (Net) : le fournisseur
 * suit Settings.dnsMode — Cloudflare, Google ou l'URL personnalisée Settings.dnsCustomUrl.
 * Les réponses restent en cache le temps de leur TTL ; chaque résolution est notée par
 * Net.record (ligne « dernière résolution » du diagnostic).
 */
object DohDns : Dns {
    // Adresses IP : le service DoH se joint sans résolution préalable.
    private const val CLOUDFLARE_URL = "https://1.1.1.1/dns-query"
    private const val GOOGLE_URL = "https://8.8.8.8/resolve"

    private class Entry(val addresses: List<InetAddress>, val expiresAt: Long)
    private val cache = ConcurrentHashMap<String, Entry>()

    // Client à part, sur le DNS système : l'hôte d'une URL personnalisée ne passe pas par DohDns.
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(Dns.SYSTEM)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    }

    /** Le mode et l'URL se lisent dans Settings. */
    fun init(context: Context) = Settings.init(context)

    fun clearCache() = cache.clear()

    override fun lookup(hostname: String): List<InetAddress> {
        val endpoint = endpoint()
        if (endpoint == null || isIp(hostname)) return Dns.SYSTEM.lookup(hostname)
        val key = hostname.lowercase()
        cache[key]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { return it.addresses }
        val t0 = System.currentTimeMillis()
        val (ips, ttl) = try { query(endpoint, hostname) }
        catch (e: IOException) { return fallback(hostname, t0) }
        catch (e: JSONException) { return fallback(hostname, t0) }
        Net.record(Net.Resolution(hostname, ips, label(endpoint), System.currentTimeMillis() - t0))
        if (ips.isEmpty()) throw UnknownHostException("$hostname (DoH : aucune adresse)")
        val addresses = ips.map { InetAddress.getByName(it) }
        cache[key] = Entry(addresses, System.currentTimeMillis() + ttl * 1000L)
        return addresses
    }

    /** Interroge le fournisseur DoH courant, sans cache (diagnostic). */
    fun probe(host: String): List<String> {
        val endpoint = endpoint() ?: CLOUDFLARE_URL
        val t0 = System.currentTimeMillis()
        val ips = query(endpoint, host).first
        Net.record(Net.Resolution(host, ips, label(endpoint), System.currentTimeMillis() - t0))
        return ips
    }

    /** DoH injoignable : le DNS système prend le relais. */
    private fun fallback(host: String, t0: Long): List<InetAddress> {
        val a = Dns.SYSTEM.lookup(host)
        Net.record(Net.Resolution(host, a.mapNotNull { it.hostAddress }, "DNS système (repli)",
            System.currentTimeMillis() - t0))
        return a
    }

    private fun endpoint(): String? = when (Settings.dnsMode) {
        Net.DNS_CLOUDFLARE -> CLOUDFLARE_URL
        Net.DNS_GOOGLE -> GOOGLE_URL
        Net.DNS_CUSTOM -> Settings.dnsCustomUrl.ifBlank { null }
        else -> null
    }

    private fun label(endpoint: String) = "DoH " + when (endpoint) {
        CLOUDFLARE_URL -> "Cloudflare"
        GOOGLE_URL -> "Google"
        else -> try { URL(endpoint).host } catch (_: Exception) { endpoint }
    }

    private fun isIp(host: String) = host.contains(':') || host.matches(Regex("[0-9.]+"))

    /** Adresses A de [host] et le plus petit TTL de la réponse (en secondes). */
    private fun query(endpoint: String, host: String): Pair<List<String>, Int> {
        val req = Request.Builder()
            .url("$endpoint?name=${URLEncoder.encode(host, "UTF-8")}&type=A")
            .header("Accept", "application/dns-json")
            .header("User-Agent", "MyPlayer/${BuildConfig.VERSION_NAME}")
            .build()
        http.newCall(req).execute().use { resp ->
            if (resp.code != 200) throw HttpException(resp.code)
            val j = JSONObject(resp.body?.string().orEmpty())
            val ips = ArrayList<String>()
            var ttl = 300
            j.optJSONArray("Answer")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    if (o.optInt("type") == 1) { ips += o.optString("data"); ttl = minOf(ttl, o.optInt("TTL", 300)) }
                }
            }
            return ips to ttl.coerceAtLeast(30)
        }
    }
}
