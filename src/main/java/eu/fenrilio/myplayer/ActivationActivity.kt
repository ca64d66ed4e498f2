/*
 * Gates app start-up on the device's licence status as reported by the portal, then routes to
 * profiles, the hub or channels. onCreate either opens a destination straight from cached device
 * info or binds the activation screen. From then on, each onResume starts an immediate sync plus a
 * 20-second poll, and a one-second ticker shows how long ago the last check was. Every successful
 * sync feeds render(), which updates the badge, the status, the steps and the QR code. The first
 * time the device is ready, celebrateThenOpen() plays a short animation and hands off to
 * openDestination(), which finishes this activity.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.ConfettiView
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.SideSheet

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Many view fields are lateinit and bound only after the cached fast path in onCreate, so methods
 * that touch views must not run on that path.
 */
class ActivationActivity : BaseActivity() {

    /**
     * Created in onCreate before anything else reads it; supplies both the cached info and live
     * syncs.
     */
    private lateinit var api: PortalApi
    private lateinit var mac: String
    /**
     * Latest device info from cache or a sync; null until one arrives, which makes openChannels a
     * no-op.
     */
    private var info: DeviceInfo? = null
    private var pollJob: Job? = null
    /**
     * Set once the screen has auto-opened channels (or the cached fast path ran); render() clears
     * it when playback is no longer allowed, so a later ready state opens again.
     */
    private var openedOnce = false
    /**
     * Guards celebrateThenOpen against running twice; onResume clears it.
     */
    private var opening = false
    /**
     * Epoch millis of the last successful sync; 0 means none yet, and the ticker stays silent
     * until then.
     */
    private var lastSyncAt = 0L
    private var tickJob: Job? = null

    // Mini-λίστα βημάτων προετοιμασίας
    private val steps = mutableListOf<TextView>()

    private lateinit var txtMac: TextView
    private lateinit var txtKey: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtChecked: TextView
    private lateinit var txtMessage: TextView
    private lateinit var txtPortal: TextView
    private lateinit var txtLicense: TextView
    private lateinit var txtWelcome: TextView
    private lateinit var txtWelcomeSub: TextView
    private lateinit var imgStatusDot: ImageView
    private lateinit var btnRefresh: Button
    private lateinit var btnChannels: Button
    private lateinit var btnPlaylists: Button
    private lateinit var cardBlocked: View
    private lateinit var txtBlockedTitle: TextView
    private lateinit var txtBlockedMsg: TextView
    private lateinit var txtSupport: TextView
    private lateinit var btnUpdate: Button
    private lateinit var txtUpdate: TextView
    private lateinit var imgQr: ImageView
    private lateinit var imgQrPlaceholder: ImageView
    private lateinit var imgDone: ImageView
    private lateinit var confetti: ConfettiView

    private var qrFor: String? = null   // για να μη ξαναζωγραφίζεται το QR άσκοπα

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Settings.themeRes())
        applyThemeOverlays()
        api = PortalApi(this)
        mac = DeviceId.mac(this)

        // Μετά από αναβάθμιση σημειώνουμε ότι εκκρεμεί μήνυμα ενημέρωσης.
        val prevCode = Settings.lastVersionCode
        // A stored 0 means no earlier run recorded a version, so a fresh install gets no update
        // toast.
        if (prevCode != 0 && prevCode != BuildConfig.VERSION_CODE) {
            Settings.pendingUpdateToast = true
        }
        // Recorded on every launch, so the flag is raised only once per version change.
        Settings.lastVersionCode = BuildConfig.VERSION_CODE

        // Γρήγορο άνοιγμα: αν υπάρχει αποθηκευμένη ταυτότητα με έγκυρη άδεια
        // και λίστες, ανοίγουμε κατευθείαν.
        val cached = api.cached()
        // Skipped when the activity is being recreated (savedInstanceState non-null), so a
        // rotation or restore always shows the activation screen.
        if (savedInstanceState == null && cached != null && cached.canPlay &&
            !licenseExpired(cached) && cached.playlists.isNotEmpty()) {
            info = cached
            openedOnce = true
            // Autoplay here follows the "last" start mode; openDestination still limits it to once
            // per process.
            openDestination(cached, Settings.startMode == "last")
            overridePendingTransition(0, 0)        // άμεσο, χωρίς animation μετάβασης
            return
        }

        // Everything below runs only when the fast path did not open a destination.
        setContentView(R.layout.activity_activation)

        txtMac = findViewById(R.id.txtMac)
        txtKey = findViewById(R.id.txtKey)
        txtStatus = findViewById(R.id.txtStatus)
        txtChecked = findViewById(R.id.txtChecked)
        txtMessage = findViewById(R.id.txtMessage)
        txtPortal = findViewById(R.id.txtPortal)
        txtLicense = findViewById(R.id.txtLicense)
        txtWelcome = findViewById(R.id.txtWelcome)
        txtWelcomeSub = findViewById(R.id.txtWelcomeSub)
        imgStatusDot = findViewById(R.id.imgStatusDot)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnChannels = findViewById(R.id.btnChannels)
        btnPlaylists = findViewById(R.id.btnPlaylists)
        cardBlocked = findViewById(R.id.cardBlocked)
        txtBlockedTitle = findViewById(R.id.txtBlockedTitle)
        txtBlockedMsg = findViewById(R.id.txtBlockedMsg)
        txtSupport = findViewById(R.id.txtSupport)
        btnUpdate = findViewById(R.id.btnUpdate)
        txtUpdate = findViewById(R.id.txtUpdate)
        imgQr = findViewById(R.id.imgQr)
        imgQrPlaceholder = findViewById(R.id.imgQrPlaceholder)
        imgDone = findViewById(R.id.imgDone)
        confetti = findViewById(R.id.confetti)
        steps.add(findViewById(R.id.step1))
        steps.add(findViewById(R.id.step2))
        steps.add(findViewById(R.id.step3))

        findViewById<TextView>(R.id.txtAppName).text = Settings.appName
        // Shows the app name, the version name and the version code in parentheses.
        findViewById<TextView>(R.id.txtVersion).text =
            "${Settings.appName} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        Settings.welcome?.let { txtWelcome.text = it }

        txtMac.text = mac
        // The scheme is stripped for display only; render() replaces this with the server's portal
        // once a sync succeeds.
        txtPortal.text = PortalApi.baseUrl(this).removePrefix("http://").removePrefix("https://")

        btnUpdate.setOnClickListener {
            // The callback redraws the button label once the check finishes.
            UpdateManager.checkNow(this) { renderUpdateButton() }
        }

        // A manual refresh passes auto=false, so it never triggers the automatic open.
        btnRefresh.setOnClickListener { sync(false) }
        btnChannels.setOnClickListener { openChannels(false) }
        btnPlaylists.setOnClickListener {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnHelp).setOnClickListener { showHelp() }

        Focus.attach(findViewById(R.id.btnHelp), 1.06f)
        // Animated focus σε όλα τα κουμπιά
        listOf(btnChannels, btnPlaylists, btnRefresh,
            findViewById<Button>(R.id.btnSettings), btnUpdate).forEach { Focus.attach(it, 1.06f) }

        // Gives D-pad users a starting focus on the refresh button.
        btnRefresh.requestFocus()
    }

    /** Έληξε η άδεια βάσει του ορίου που δείχνει ο portal; */
    private fun licenseExpired(i: DeviceInfo): Boolean {
        // Trial licences are measured against trialEndsAt and all others against expiresAt. A
        // missing limit counts as not expired.
        val limit = if (i.status == "trial") i.trialEndsAt ?: return false else i.expiresAt ?: return false
        return try {
            val end = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(limit.take(10))!! // τέλος ημερολογιακής ημέρας
            // The limit day is parsed as UTC midnight and one day is added, so the licence lapses
            // only after that whole day has passed. Parse errors are treated as not expired.
            end.time + 24 * 60 * 60 * 1000L < System.currentTimeMillis()
        } catch (e: Exception) { false }
    }

    override fun onResume() {
        super.onResume()
        // Clears the celebrate guard after returning from another screen.
        opening = false
        renderUpdateButton()
        // Immediate check on every resume; the loop below waits 20 s before its first repeat.
        sync(true)
        // Αυτόματη πρόταση ενημέρωσης
        if (!openedOnce) UpdateManager.maybePropose(this)
        // Live σύνδεση: ανα 20s (και άμεσα στο άνοιγμα) ρωτάμε τον server
        pollJob = lifecycleScope.launch {
            // Cancelled in onPause and relaunched on each resume, so only one poll loop runs while
            // visible.
            while (true) { delay(20_000); sync(true) }
        }
        // Αντίστροφη μέτρηση «τελευταίος έλεγχος πριν Xs»
        tickJob = lifecycleScope.launch {
            while (true) {
                delay(1000)
                // Whole seconds since the last sync. For example, 7,900 ms elapsed shows 7.
                if (lastSyncAt > 0) txtChecked.text = getString(
                    R.string.status_checked_ago, ((System.currentTimeMillis() - lastSyncAt) / 1000).toInt())
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops polling and the ticker while the screen is not in front.
        pollJob?.cancel()
        tickJob?.cancel()
    }

    /**
     * auto=true comes from resume and polling and allows the one-time automatic open; false comes
     * from the refresh button.
     */
    private fun sync(auto: Boolean) {
        lifecycleScope.launch {
            // Disabled for the duration of the request and re-enabled in finally, whether the call
            // succeeds or throws.
            btnRefresh.isEnabled = false
            try {
                val i = api.sync(mac)
                info = i
                lastSyncAt = System.currentTimeMillis()
                // Branding is applied before render() so the app name it reads is current.
                Settings.applyBranding(i)
                render(i)
                // Αυτόματο άνοιγμα καναλιών μόνο μία φορά, όταν όλα είναι έτοιμα
                if (auto && i.canPlay && i.playlists.isNotEmpty() && !openedOnce) {
                    openedOnce = true
                    celebrateThenOpen()
                }
            } catch (e: Exception) {
                // Falls back to the exception class name when there is no message.
                val short = e.message ?: e.javaClass.simpleName
                setStatus(R.attr.mpDanger, getString(R.string.status_error, short))
            } finally {
                btnRefresh.isEnabled = true
            }
        }
    }

    private fun render(i: DeviceInfo) {
        findViewById<TextView>(R.id.txtAppName).text = Settings.appName

        // Only "expired" and "banned" show the blocked card; any other status hides it. The
        // portal's message overrides the default text.
        when (i.status) {
            "expired" -> showBlocked(
                getString(R.string.blocked_expired_title),
                i.message ?: getString(R.string.blocked_expired_msg)
            )
            "banned" -> showBlocked(
                getString(R.string.blocked_banned_title),
                i.message ?: getString(R.string.blocked_banned_msg)
            )
            else -> cardBlocked.visibility = View.GONE
        }

        // Αν έκλεισε η άδεια, το επόμενο "ready" να ξαναγιορτάσει/ανοίξει αυτόματα
        if (!i.canPlay) { openedOnce = false; Settings.celebrated = false }

        // The key is shown as received, even when blank. The QR code is skipped for a blank key.
        txtKey.text = i.deviceKey
        // Το portal για το QR (έρχεται από τον server· αλλιώς το τοπικό)
        val portal = i.portalUrl.takeIf { it.isNotBlank() } ?: PortalApi.baseUrl(this)
        txtPortal.text = portal.removePrefix("http://").removePrefix("https://")
        renderQr(portal, i.deviceKey)

        // Άδεια badge με χρώμα ανά κατάσταση
        txtLicense.visibility = View.VISIBLE
        when (i.status) {
            "trial" -> {
                // null gives the plain trial label, a positive count gives "N days", and 0 gives
                // the "ends today" label.
                val d = daysLeft(i.trialEndsAt)
                txtLicense.text = when {
                    d == null -> getString(R.string.status_trial)
                    d > 0 -> getString(R.string.status_trial_days, d)
                    else -> getString(R.string.status_trial_today)
                }
                txtLicense.setBackgroundResource(R.drawable.pill_fun2_bg)
                txtLicense.setTextColor(AppToast.themeColor(this, R.attr.mpFun2))
            }
            "active" -> {
                // Lifetime licences ignore expiresAt; otherwise the first 10 characters (the date
                // part) are shown, or a plain active label if there is no date.
                txtLicense.text = if (i.licenseType == "lifetime") getString(R.string.status_lifetime)
                else i.expiresAt?.let { getString(R.string.status_active_until, it.take(10)) }
                    ?: getString(R.string.status_active)
                txtLicense.setBackgroundResource(R.drawable.pill_success_bg)
                txtLicense.setTextColor(AppToast.themeColor(this, R.attr.mpSuccess))
            }
            else -> {
                // Any status other than trial or active gets the danger style. Only "banned" has
                // its own text, and everything else reads as expired.
                txtLicense.text = getString(if (i.status == "banned") R.string.status_banned else R.string.status_expired)
                txtLicense.setBackgroundResource(R.drawable.pill_danger_bg)
                txtLicense.setTextColor(AppToast.themeColor(this, R.attr.mpDanger))
            }
        }

        // Κατάσταση + βήματα προετοιμασίας
        val readyToPlay = i.canPlay && i.playlists.isNotEmpty()
        // Blocked takes priority over ready. Playable without playlists shows a waiting state.
        // Steps are marked all done only when ready.
        when {
            // Reuses the badge text just set above as the status line.
            !i.canPlay -> { setStatus(R.attr.mpDanger, txtLicense.text.toString()); setSteps(0) }
            readyToPlay -> {
                setStatus(R.attr.mpSuccess,
                    "${getString(R.string.status_ready)} · ${getString(R.string.playlists_n, i.playlists.size)}")
                setSteps(3)
            }
            else -> { setStatus(R.attr.mpFun2, getString(R.string.status_waiting_playlist)); setSteps(0) }
        }

        txtMessage.text = i.message ?: ""
        // The message is hidden when blocked because the blocked card already shows it.
        txtMessage.visibility = if (i.message != null && i.canPlay) View.VISIBLE else View.GONE

        btnChannels.isEnabled = readyToPlay
        // Playlists can be managed before any exist; channels need at least one.
        btnPlaylists.isEnabled = i.canPlay

        // Καλωσόρισμα ανάλογα με το αν είναι έτοιμα τα κανάλια
        if (readyToPlay) {
            txtWelcome.text = getString(R.string.welcome_ready)
            txtWelcomeSub.text = getString(R.string.welcome_ready_sub)
        } else {
            txtWelcome.text = Settings.welcome ?: getString(R.string.welcome_title)
            txtWelcomeSub.text = getString(R.string.welcome_subtitle)
        }
    }

    private fun setStatus(colorAttr: Int, text: String) {
        txtStatus.text = text
        imgStatusDot.imageTintList =
            ColorStateList.valueOf(AppToast.themeColor(this, colorAttr))
    }

    /**
     * With done=0, step 1 shows as current and steps 2 and 3 as to-do. With done=3, all three show
     * a check mark. Any index equal to done is the current step.
     */
    private fun setSteps(done: Int) {
        steps.forEachIndexed { idx, t ->
            when {
                idx < done -> { t.setBackgroundResource(R.drawable.step_circle_done); t.text = "✓"; t.setTextColor(0xFFFFFFFF.toInt()) }
                idx == done -> { t.setBackgroundResource(R.drawable.step_circle); t.text = "${idx + 1}"; t.setTextColor(0xFFFFFFFF.toInt()) }
                else -> { t.setBackgroundResource(R.drawable.step_circle_todo); t.text = "${idx + 1}"; t.setTextColor(AppToast.themeColor(this, R.attr.mpText2)) }
            }
        }
    }

    /** Ημέρες που απομένουν μέχρι το trial_ends_at. */
    private fun daysLeft(iso: String?): Int? {
        // null means no usable date, and the caller then shows the generic trial label.
        if (iso.isNullOrBlank()) return null
        return try {
            val end = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(iso.take(10))!!.time + 24 * 60 * 60 * 1000L // τέλος της ημέρας
            ((end - System.currentTimeMillis()) / (24 * 60 * 60 * 1000L)).toInt().coerceAtLeast(0)
        } catch (e: Exception) { null }
    }

    /** Σελίδα οδηγιών σαν panel (SideSheet). */
    private fun showHelp() {
        // Works before any sync has succeeded, falling back to local values.
        val i = info
        val portal = (i?.portalUrl?.takeIf { it.isNotBlank() } ?: PortalApi.baseUrl(this))
            .removePrefix("http://").removePrefix("https://")
        val items = buildList {
            add(SideSheet.Item(portal, getString(R.string.help_portal), icon = R.drawable.ic_network))
            add(SideSheet.Item(mac, getString(R.string.label_mac), icon = R.drawable.ic_tv))
            // Prefers the synced key, then the locally saved one, then "-".
            add(SideSheet.Item(i?.deviceKey ?: DeviceId.savedKey(this@ActivationActivity) ?: "-", getString(R.string.label_key), icon = R.drawable.ic_lock))
            add(SideSheet.Item(getString(R.string.help_qr), getString(R.string.qr_hint), icon = R.drawable.ic_qr))
            // The support row appears only when support contact text is configured.
            Settings.support?.let {
                add(SideSheet.Item(it, getString(R.string.about_support), icon = R.drawable.ic_info))
            }
        }
        // The trailing lambda is empty, so selecting an item does nothing.
        sheet.show(getString(R.string.help_title), getString(R.string.help_subtitle), items) { }
    }

    private fun renderUpdateButton() {
        val u = UpdateManager.available
        btnUpdate.text = if (u != null)
            // Uses the version code when the update has a blank version name.
            getString(R.string.btn_update_to, u.versionName.ifBlank { u.versionCode.toString() })
        else getString(R.string.btn_check_update)
        txtUpdate.visibility = if (u != null) View.VISIBLE else View.GONE
        if (u != null) txtUpdate.text = getString(R.string.update_available,
            u.versionName.ifBlank { u.versionCode.toString() })
    }

    private fun showBlocked(title: String, msg: String) {
        txtBlockedTitle.text = title
        txtBlockedMsg.text = msg
        val support = Settings.support
        // The support line is hidden when no support text is configured.
        txtSupport.visibility = if (support != null) View.VISIBLE else View.GONE
        if (support != null) txtSupport.text = getString(R.string.support_label, support)
        cardBlocked.visibility = View.VISIBLE
    }

    /** Ζωγραφίζει QR με τα στοιχεία σύνδεσης (portal + mac + key) — έτοιμο για barcode scanner. */
    private fun renderQr(portal: String, key: String) {
        // Without a key there is nothing to pair, and the placeholder stays visible.
        if (key.isBlank()) return
        // Appends with '&' when the portal already has a query. For example, portal P without '?'
        // gives P?mac=M&key=K, with both values URL-encoded.
        val sep = if (portal.contains('?')) "&" else "?"
        val payload = portal +
            sep + "mac=" + URLEncoder.encode(mac, "UTF-8") +
            "&key=" + URLEncoder.encode(key, "UTF-8")
        // Skips re-encoding when a poll returns the same portal and key.
        if (qrFor == payload) return
        qrFor = payload
        lifecycleScope.launch {
            // Encoding and the pixel loop run off the main thread; the bitmap is applied back on
            // the main thread.
            val bmp = withContext(Dispatchers.Default) {
                try {
                    val size = 480
                    // A 480×480 matrix with a one-module quiet zone.
                    val matrix = QRCodeWriter().encode(
                        payload, BarcodeFormat.QR_CODE, size, size,
                        mapOf(EncodeHintType.MARGIN to 1))
                    val px = IntArray(size * size)
                    for (y in 0 until size) for (x in 0 until size) {
                        // Each set module becomes the dark colour, and the rest become opaque
                        // white (-0x1).
                        px[y * size + x] = if (matrix.get(x, y)) -0xF4EFE0 /*σκούρο*/ else -0x1
                    }
                    Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
                } catch (e: Exception) { null }
            }
            if (bmp != null) {
                imgQr.setImageBitmap(bmp)
                imgQrPlaceholder.visibility = View.GONE
                Focus.play(imgQr, R.anim.pop)
            }
        }
    }

    /** Γιορτή ενεργοποίησης (κομφετί μόνο την πρώτη φορά) → άνοιγμα. */
    private fun celebrateThenOpen() {
        // Without this guard, overlapping syncs could each start an open.
        if (opening) return
        opening = true
        // The persistent flag makes the long celebration happen only the first time the device is
        // activated. render() clears it when playback is revoked.
        val first = !Settings.celebrated
        Settings.celebrated = true

        // Απόκρυψη QR και εμφάνιση ✓
        imgQr.visibility = View.INVISIBLE
        imgQrPlaceholder.visibility = View.GONE
        imgDone.visibility = View.VISIBLE
        Focus.play(imgDone, R.anim.pop)
        // Confetti also requires the "full" animation setting.
        if (first && Settings.animations == "full") {
            confetti.burst(intArrayOf(
                AppToast.themeColor(this, R.attr.mpAccent),
                AppToast.themeColor(this, R.attr.mpFun),
                AppToast.themeColor(this, R.attr.mpFun2),
                AppToast.themeColor(this, R.attr.mpSuccess),
                0xFFFFFFFF.toInt()))
        }
        lifecycleScope.launch {
            // Allows 1.5 s for the first celebration and 0.3 s otherwise.
            delay(if (first) 1500 else 300)     // στιγμή για την γιορτή, μετά κανάλια
            // Skipped if the activity is already finishing.
            if (!isFinishing) openChannels(Settings.startMode == "last")
            imgDone.visibility = View.GONE
            // Restores the QR view for when the activity stays (for example, while a chooser is
            // shown).
            imgQr.visibility = View.VISIBLE
        }
    }

    private fun openChannels(autoplay: Boolean) {
        // No-op until device info exists, and again unless it is playable with playlists.
        val i = info ?: return
        if (i.canPlay && i.playlists.isNotEmpty()) openDestination(i, autoplay)
    }

    /**
     * Ενιαίο routing ανοίγματος καναλιών (πολλαπλά profiles).
     * Το αυτόματο resume γίνεται μία φορά ανά διεργασία· αν χρειάζεται,
     * δείχνει πρώτα τον picker των profiles.
     */
    private fun openDestination(i: DeviceInfo, autoplay: Boolean) {
        // Autoplay is granted at most once per process.
        var auto = autoplay && !ProcessState.autoplayDone
        // After a recent crash, automatic resume is dropped so the app cannot reopen straight into
        // the same failure.
        if (auto && CrashLog.crashedRecently(this)) {
            // Πρόσφατο κρασάρισμα → όχι αυτόματο resume (αποφυγή βρόχου)
            auto = false
            toast(R.string.crash_restarted, AppToast.Kind.WARN)
        }
        // Set even when autoplay was not requested, so later opens in this process never autoplay.
        ProcessState.autoplayDone = true
        when {
            // The profile chooser takes over routing and receives the autoplay decision; nothing
            // below runs.
            Profiles.needsChooser() -> {
                startActivity(Intent(this, ProfilesActivity::class.java)
                    .putExtra("autoplay", auto))
                finish()
                return
            }
            // Ενεργοποίηση του προφίλ αυτόματης επιλογής αν διαφέρει από το τρέχον
            Profiles.autoId != 0 && Profiles.autoId != Profiles.currentId ->
                Profiles.select(this, Profiles.autoId)
        }
        // The hub is started without the autoplay extra.
        if (Settings.startMode == "hub") {
            startActivity(Intent(this, HubActivity::class.java))
        } else {
            startActivity(Intent(this, ChannelsActivity::class.java).putExtra("autoplay", auto))
        }
        // Removes the activation screen from the back stack in both branches.
        finish()
    }
}
