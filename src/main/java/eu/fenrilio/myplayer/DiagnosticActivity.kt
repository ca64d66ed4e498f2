/*
 * Runs a fixed series of checks (last crash, audio, timings, network, portal, playlists, programme
 * guides) and writes each result as a coloured line into one growing styled report. run() starts a
 * coroutine on lifecycleScope that calls the steps one after another. Slow work runs on
 * Dispatchers.IO, and every write to the report goes through title() and line(), which switch back
 * to the main thread. line() counts each red line in problems, and that count becomes the summary
 * when the run ends. networkStep() must run before portalStep() and playlistsStep(), because it
 * sets systemResolver, which checkHost() quotes when the DNS answers disagree.
 */
package eu.fenrilio.myplayer

import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Diagnostic : dernier plantage, son, performances, réseau (DNS système et
 * DoH, TCP), requêtes HTTP, version de l'appli côté portail, playlists et
 * guides des programmes.
 */
class DiagnosticActivity : BaseActivity() {

    private lateinit var txtReport: TextView
    private lateinit var txtSummary: TextView
    private lateinit var scroll: ScrollView
    private lateinit var btnRerun: Button

    /**
     * Holds the whole report for one run: append() adds to it and puts it back into txtReport each
     * time, and run() clears it.
     */
    private val report = SpannableStringBuilder()
    /**
     * Counts the lines written with ok == false during the current run; run() resets it and reads
     * it once all steps have finished.
     */
    private var problems = 0
    /**
     * The coroutine of the current run, kept so that a new run or onDestroy() can cancel it before
     * it appends more text.
     */
    private var job: Job? = null

    /** Premier résolveur DNS système, cité quand sa réponse diffère de la DoH */
    private var systemResolver = "?"

    /**
     * These colours are read from the theme in onCreate() and stay 0 until then, so append() is
     * only meaningful after that point.
     */
    private var okColor = 0
    private var badColor = 0
    internal var dimColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostic)
        // Called before run(), whose playlist and guide steps read ChannelRepository.
        ChannelRepository.init(this)

        txtReport = findViewById(R.id.txtReport)
        txtSummary = findViewById(R.id.txtSummary)
        scroll = findViewById(R.id.scroll)
        btnRerun = findViewById(R.id.btnRerun)

        okColor = AppToast.themeColor(this, R.attr.mpSuccess)
        badColor = AppToast.themeColor(this, R.attr.mpDanger)
        dimColor = AppToast.themeColor(this, R.attr.mpText2)

        btnRerun.setOnClickListener { run() }
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        Focus.attach(btnRerun, 1.06f)
        Focus.attach(findViewById<View>(R.id.btnBack), 1.06f)
        btnRerun.requestFocus()
        // A first run starts as soon as the screen opens; the rerun button starts the same
        // sequence again.
        run()
    }

    override fun onDestroy() {
        // Stops a run that is still going; withContext calls are points where the coroutine can be
        // cancelled.
        job?.cancel()
        super.onDestroy()
    }

    // --- Rendu --------------------------------------------------------------

    private suspend fun title(s: String) = withContext(Dispatchers.Main) {
        // The leading newline separates sections, and the bold span covers the whole string,
        // newlines included.
        append("\n$s\n", bold = true)
    }

    /**
     * ok has three states: true colours the value green, false colours it red and counts a
     * problem, and null leaves it uncoloured and uncounted. For example, line("HTTP", "404",
     * false) writes the label dimmed and "404" in badColor, and problems goes up by one.
     */
    private suspend fun line(label: String, value: String, ok: Boolean? = null) = withContext(Dispatchers.Main) {
        append("   $label : ", dimColor)
        append("$value\n", when (ok) { true -> okColor; false -> badColor; null -> null })
        if (ok == false) problems++
    }

    /**
     * The span runs from the old length to the new one, so it covers exactly the text just added.
     * EXCLUSIVE_EXCLUSIVE keeps later appends from taking on its colour or style. The method sets
     * txtReport.text, so it has to run on the main thread.
     */
    internal fun append(s: String, color: Int? = null, bold: Boolean = false) {
        val start = report.length
        report.append(s)
        if (color != null) report.setSpan(ForegroundColorSpan(color), start, report.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (bold) report.setSpan(StyleSpan(Typeface.BOLD), start, report.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        txtReport.text = report
        // Posted so that the scroll happens after the TextView has been laid out with the new
        // text.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Cancels any earlier run and clears the report, the count and the summary, so that two runs
     * never write into the same report.
     */
    private fun run() {
        job?.cancel()
        report.clear()
        txtReport.text = ""
        problems = 0
        txtSummary.text = getString(R.string.diag_running)
        btnRerun.isEnabled = false

        // The steps run strictly in order. An exception thrown by one step skips all the steps
        // after it.
        job = lifecycleScope.launch {
            try {
                crashStep()
                audioStep()
                perfStep()
                networkStep()
                portalStep()
                playlistsStep()
                epgStep()
            } catch (e: Exception) {
                // The failure is shown as a single red line and is counted like any other problem.
                line(getString(R.string.diag_error), PlaylistLoader.describe(e), false)
            }
            // With problems == 3, for example, the plural resource is given 3 both to pick its
            // form and to fill in the number.
            txtSummary.text = if (problems == 0) getString(R.string.diag_summary_ok)
            else resources.getQuantityString(R.plurals.diag_summary_ko, problems, problems)
            btnRerun.isEnabled = true
        }
    }

    // --- Dernier plantage ----------------------------------------------------

    private suspend fun crashStep() {
        // A null result means no crash was recorded, which is shown as a green "none".
        val last = CrashLog.read(this)
        title(getString(R.string.diag_crash))
        if (last == null) {
            line(getString(R.string.diag_crash_last), getString(R.string.val_none), true)
        } else {
            // The first line of the crash is the red headline; at most the next twelve lines
            // follow it.
            val lines = last.lines()
            line(getString(R.string.diag_crash_last), lines.firstOrNull().orEmpty(), ok = false)
            // These extra crash lines go through crashLine() rather than line(), so they never
            // add to the problem count.
            for (l in lines.drop(1).take(12)) withContext(Dispatchers.Main) { crashLine(l) }
        }
    }

    // --- Son ---------------------------------------------------------------

    private suspend fun audioStep() {
        title(getString(R.string.diag_audio))
        // Any mode value other than these two is shown as automatic.
        val mode = when (Settings.audioMode) {
            "pcm" -> R.string.audio_pcm
            "passthrough" -> R.string.audio_passthrough
            else -> R.string.audio_auto
        }
        line(getString(R.string.diag_audio_mode), getString(mode))
        line(getString(R.string.diag_audio_caps), AudioOut.describeCapabilities(this@DiagnosticActivity))
        line(getString(R.string.diag_audio_devices), AudioOut.describeDevices(this@DiagnosticActivity))

        // A blank value means no audio start is recorded; otherwise the line takes its colour from
        // Settings.audioLastOk.
        val last = Settings.audioLastStart
        if (last.isBlank()) {
            line(getString(R.string.diag_audio_last), getString(R.string.diag_audio_none))
        } else {
            line(getString(R.string.diag_audio_last), last, ok = Settings.audioLastOk)
        }
        val fallbackNote = Settings.audioFallbackNote
        // The session marker is only added after a note that is not blank. For example, note "X"
        // with AudioOut.sessionPcm true gives "X · " followed by the session text.
        val fallback = if (fallbackNote.isBlank()) getString(R.string.diag_audio_fallback_none)
            else fallbackNote + if (AudioOut.sessionPcm) " · " + getString(R.string.diag_audio_session) else ""
        line(getString(R.string.diag_audio_fallback), fallback)
    }

    // --- Performances -------------------------------------------------------

    private suspend fun perfStep() {
        // Read before the title is written, so the samples shown are the ones present when the
        // step started.
        val samples = Perf.snapshot()
        title(getString(R.string.diag_perf))
        if (samples.isEmpty()) {
            line(getString(R.string.diag_perf_last), getString(R.string.diag_perf_none))
            return
        }
        // For samples of 100, 200 and 300 ms, avg is 200 and max is 300, so the summary turns red.
        // Each of the first ten samples also counts as a problem at 150 ms or more.
        val avg = samples.map { it.ms }.average().toLong()
        val max = samples.maxOf { it.ms }
        // Le seuil "en vert" : sous un quart de seconde.
        line(getString(R.string.diag_perf_summary, samples.size),
            getString(R.string.diag_perf_values, avg, max), ok = max < 250)

        // Formats s.at as a time of day in milliseconds since the epoch, using the device locale.
        val fmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
        for (s in samples.take(10)) {
            line("${fmt.format(java.util.Date(s.at))} · ${s.label}", "${s.ms} ms",
                ok = s.ms < 150)
        }
    }

    // --- Réseau local ------------------------------------------------------

    private suspend fun networkStep() {
        title(getString(R.string.diag_network))
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetwork needs API 23. Older systems only show their Android release, and
        // systemResolver then stays "?".
        if (Build.VERSION.SDK_INT >= 23) {
            val net = cm.activeNetwork
            val caps = net?.let { cm.getNetworkCapabilities(it) }
            val link = net?.let { cm.getLinkProperties(it) }

            // The transports are checked in this order, so a network reporting both Ethernet and
            // Wi-Fi is shown as Ethernet. Only the case with no network turns red.
            val connection = when {
                caps == null -> getString(R.string.diag_no_network)
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
                else -> "—"
            }
            line(getString(R.string.diag_connection), connection, caps != null)
            val vpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            line("VPN", getString(if (vpn) R.string.diag_vpn_on else R.string.diag_vpn_off))

            // systemResolver is kept here for checkHost(), which quotes it later when the system
            // DNS and DoH answers differ.
            val servers = link?.dnsServers?.joinToString(", ") { it.hostAddress ?: it.toString() } ?: "—"
            systemResolver = link?.dnsServers?.firstOrNull()?.hostAddress ?: "?"
            // With no link properties ok is null and the line stays neutral; an empty server list
            // turns it red.
            line(getString(R.string.diag_dns_servers), servers, ok = link?.dnsServers?.isNotEmpty())

            // Private DNS state needs API 28. When it is active but no server name is set, the
            // automatic label is shown.
            if (Build.VERSION.SDK_INT >= 28 && link != null) {
                val dotOn = link.isPrivateDnsActive
                val dot = if (!dotOn) getString(R.string.off)
                else link.privateDnsServerName ?: getString(R.string.diag_private_dns_auto)
                line(getString(R.string.diag_private_dns), dot)
            }
        } else {
            line(getString(R.string.diag_connection), "Android ${Build.VERSION.RELEASE}")
        }

        line(getString(R.string.set_dns), Net.modeLabel(this@DiagnosticActivity))
    }

    // --- Portail -----------------------------------------------------------

    private suspend fun portalStep() {
        // The trailing slash is trimmed, and the title shows the address without its scheme.
        val base = PortalApi.baseUrl(this).trimEnd('/')
        title(getString(R.string.diag_portal) + " · " + base.removePrefix("http://").removePrefix("https://"))

        // The result is ignored here: the HTTP request below is sent even if the TCP check failed.
        checkHost(base)

        val t0 = System.currentTimeMillis()
        // Code HTTP, ou la description de l'erreur si la requête échoue.
        val portalHttp: Any = withContext(Dispatchers.IO) {
            try {
                http(base, "GET")
            } catch (e: Exception) {
                PlaylistLoader.describe(e)
            }
        }
        // The time covers the whole request, including the switch to the IO dispatcher.
        val ms = System.currentTimeMillis() - t0
        // Only 200 counts as healthy, so a redirect such as 301 shows red; a success reads like
        // "200 (340 ms)".
        line("HTTP", if (portalHttp is Int) "$portalHttp ($ms ms)" else portalHttp.toString(),
            ok = portalHttp == 200)
        line(getString(R.string.diag_version), "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")

        // With no published update information there is no line; a newer published version is
        // shown in red.
        val published: AppUpdate? = withContext(Dispatchers.IO) { portalUpdate() }
        published?.let { u ->
            line(getString(R.string.diag_published),
                "${u.versionName} (${u.versionCode})" +
                        if (u.isNewer) " — " + getString(R.string.update_available_short) else "",
                ok = !u.isNewer)
        }
    }

    // --- Playlists ---------------------------------------------------------

    private suspend fun playlistsStep() {
        // With no cached playlists, a single neutral "none" line replaces all the per-playlist
        // sections.
        val playlists = PortalApi(this).cached()?.playlists.orEmpty()
        if (playlists.isEmpty()) {
            title(getString(R.string.diag_playlists))
            line(getString(R.string.diag_playlist), getString(R.string.val_none))
            return
        }

        for (p in playlists) {
            title(getString(R.string.diag_playlist) + " « ${p.name} » (" +
                    (if (p.isXtream) "Xtream" else "M3U") + ")" + if (p.locked) " 🔒" else "")

            // Xtream playlists are checked on their host, M3U playlists on their url. A missing
            // value becomes an empty string.
            val url = (if (p.isXtream) p.host else p.url).orEmpty()
            // The HTTP probe (Xtream: player_api with the account) is only tried after checkHost
            // reports a TCP connection.
            if (checkHost(url)) {
                val code: Any = withContext(Dispatchers.IO) { playlistProbe(p, url) }
                line("HTTP", code.toString(), ok = code is Int && code < 400)
            }

            // Without a load report the channels line is neutral. A failed load shows its error,
            // plus the number of channels kept when the report says they were kept.
            val report = ChannelRepository.reportFor(p.id)
            if (report == null) {
                line(getString(R.string.diag_channels), getString(R.string.diag_not_loaded))
            } else if (report.ok) {
                line(getString(R.string.diag_channels), getString(R.string.channels_count, report.channelCount), ok = true)
            } else {
                val kept = if (report.kept) " · " + getString(R.string.playlist_error_kept, report.channelCount) else ""
                line(getString(R.string.diag_channels), (report.error ?: "") + kept, ok = false)
            }
        }
    }

    // --- Guides des programmes (EPG) -----------------------------------------

    private suspend fun epgStep() {
        // Without guide URLs the whole section, title included, is left out.
        val urls = ChannelRepository.epgUrls
        if (urls.isEmpty()) return
        title(getString(R.string.diag_epg))
        // At most four guides are tested, HEAD first: the guide itself is only downloaded when
        // HEAD is refused.
        for (url in urls.take(4)) {
            // The host is only used as the line label; a URL that cannot be parsed is shown whole.
            val host = try {
                URL(url).host
            } catch (e: Exception) {
                url
            }
            val code: Any = withContext(Dispatchers.IO) { epgProbe(host, url) }
            // A code below 400 is green, while a higher code or an error description (not an Int)
            // is red.
            line(host, code.toString(), ok = code is Int && code < 400)
        }
    }

    // --- Outils de test -----------------------------------------------------

    /** DNS système + DoH + ping TCP. Renvoie true si la connexion TCP aboutit. */
    private suspend fun checkHost(url: String): Boolean {
        // An unparsable URL gives a red line and false, so callers skip their HTTP probe.
        val u = try {
            URL(url)
        } catch (e: Exception) {
            line("URL", getString(R.string.diag_invalid_url), ok = false); return false
        }
        val port = if (u.port > 0) u.port else if (u.protocol == "https") 443 else 80

        // DNS système : les adresses, ou la description de l'erreur.
        val system = withContext(Dispatchers.IO) {
            // The result is (addresses, null) on success or (null, error text) on failure; the
            // branch below checks the second value.
            try {
                dns(u.host)
            } catch (e: Exception) {
                null to PlaylistLoader.describe(e)
            }
        }
        // Pas de DoH si l'URL pointe déjà une IP.
        val isIp = u.host.matches(Regex("[0-9.]+")) || u.host.contains(':')
        val doh: List<String>? = if (isIp) emptyList()
        else withContext(Dispatchers.IO) { dohLookup(u) }
        val dohText = getString(if (Settings.dnsMode == "") R.string.diag_doh else R.string.diag_doh_active)

        // In this branch the system resolver failed, and TCP is only tried on the DoH addresses.
        if (system.second != null) {
            // Le DNS système ne résout pas : on montre ce que donne la DoH et,
            // si l'appli passe par elle, on teste la connexion sur ces adresses.
            line("DNS ${u.host}", system.second!!, ok = false)
            if (!doh.isNullOrEmpty()) {
                line(dohText, doh.joinToString(", ") + " — " +
                        getString(R.string.diag_dns_blocked, systemResolver), ok = false)
            }
            lastResolutionLine(u.host)

            // The step stops here when Settings.dnsMode is empty or DoH returned no address; the
            // probe's result is then false.
            if (Settings.dnsMode == "") return false
            if (doh.isNullOrEmpty()) return false

            val dohError = withContext(Dispatchers.IO) { tcpProbeDoh(doh, port) }
            line("TCP $port (DoH)", dohError ?: "OK", ok = dohError == null)
            return dohError == null
        }

        // In this branch the system lookup succeeded, so first is not null.
        val resolved = system.first!!
        // Aucune adresse du système dans la réponse DoH : résolveur filtré.
        val mismatch = doh != null && doh.isNotEmpty() && resolved.none { it in doh }
        line("DNS ${u.host}", resolved.joinToString(", "), ok = !mismatch)

        // For an address host the DoH list is empty and not null, so no DoH line is written.
        if (doh == null) {
            line(dohText, getString(R.string.diag_doh_unavailable))
        } else if (!isIp) {
            val v = doh.joinToString(", ").ifBlank { "—" }
            val suffix = if (mismatch) " — " + getString(R.string.diag_dns_blocked, systemResolver) else ""
            line(dohText, v + suffix, ok = !mismatch)
        }

        if (!isIp) lastResolutionLine(u.host)

        // Whether the TCP connection to the host succeeds decides the return value, which
        // playlistsStep() uses to decide whether to send its HTTP probe.
        val tcpError = withContext(Dispatchers.IO) { tcpProbeHost(u, port) }
        line("TCP $port", tcpError ?: "OK", ok = tcpError == null)
        return tcpError == null
    }

    private suspend fun lastResolutionLine(host: String) {
        // Nothing is shown when Settings.dnsMode is empty or Net has no recorded resolution for
        // the host.
        if (Settings.dnsMode == "") return
        val resolution = Net.lastResolution(host) ?: return
        line(getString(R.string.diag_last_resolution),
            resolution.addresses.joinToString(", ").ifBlank { "—" } +
                " · " + resolution.source + " · " + resolution.millis + " ms")
    }

    /** Résolution par le DNS système. */
    @Throws(UnknownHostException::class)
    fun dns(host: String): Pair<List<String>, String?> =
        InetAddress.getAllByName(host).map { it.hostAddress ?: it.toString() } to null

    /**
     * Asks the DNS-over-HTTPS JSON endpoint for A records of the URL-encoded host, with 5-second
     * connect and read timeouts. A status other than 200 throws HttpException. Only answers of
     * type 1 (A records) are kept, so an answer with no Answer array, or only CNAMEs, gives an
     * empty list.
     */
    @Throws(IOException::class, JSONException::class)
    fun dohResolve(host: String): List<String> {
        val req = okhttp3.Request.Builder()
            .url("${Settings.diagDohUrl}?name=${java.net.URLEncoder.encode(host, "UTF-8")}&type=A")
            .header("Accept", "application/dns-json")
            .header("User-Agent", "MyPlayer/${BuildConfig.VERSION_NAME}")
            .build()
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
        // use closes the response even when the status check or the JSON parsing throws.
        client.newCall(req).execute().use { resp ->
            if (resp.code != 200) throw HttpException(resp.code)
            val json = org.json.JSONObject(resp.body?.string().orEmpty())
            val out = mutableListOf<String>()
            json.optJSONArray("Answer")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val a = arr.getJSONObject(i)
                    if (a.optInt("type") == 1) out.add(a.optString("data"))
                }
            }
            return out
        }
    }

    /**
     * Returns only the status code; use closes the response once the code has been read.
     */
    @Throws(IOException::class)
    fun http(url: String, method: String): Int =
        PlaylistLoader.open(url, method, 8000, 10000).use { it.code }
}
