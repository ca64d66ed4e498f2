/*
 * Runs the diagnostic screen, the update checker and installer, and the crash log against a local
 * portal server. The portal reads its published version from a temporary directory that publish
 * writes into. setUp resets the stores, clears the DNS mode and starts the portal, then saves its
 * base URL before any test calls PortalApi; tearDown stops the portal. The diagnostic test also
 * starts a provider and a DoH server for the playlist and DNS steps. Update tests rewrite
 * app-version.json before each check, so the checker sees exactly the version the test wants.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DohStub
import stubs.PortalStub
import stubs.ProviderStub

/** Diagnostics (job 5), updates (job 6) and the crash log (job 7), through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp-television")
class DiagnosticAndUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The portal is created over this directory, and publish writes app-version.json into it.
     */
    private val data = Files.createTempDirectory("portal")
    private val portal = PortalStub(0, data)

    @Before fun setUp() {
        Kit.freshStores(); Settings.init(app); Settings.dnsMode = ""; Net.reset()
        portal.start(); PortalApi.saveBaseUrl(app, "http://localhost:${portal.port()}")
    }

    @After fun tearDown() = portal.stop()

    /**
     * The name is built as 0.<code>.0. For example, code 30 gives "0.30.0", which the offer's
     * title must show.
     */
    private fun publish(code: Int, apkSize: Int) = File(data.toFile(), "app-version.json")
        .writeText("""{"version_code": $code, "version_name": "0.$code.0", "notes": "Nouveau guide", "apk_size": $apkSize}""")

    /**
     * The exception escapes the thread, so the default uncaught handler runs; join waits for the
     * thread to end, so the crash is recorded before any assertion reads it.
     */
    private fun crash() = Thread { throw IllegalStateException("boum") }.apply { start(); join() }

    @Test fun diagnosticsReportEachStepAndCountProblems() {
        val provider = ProviderStub(0).start()
        val doh = DohStub(0).start()
        try {
            // The crash comes first so the diagnostic report can include its stack line.
            crash()
            Settings.diagDohUrl = doh.url()
            val api = PortalApi(app); val mac = DeviceId.mac(app)
            // The first sync provides the device key that createPlaylist needs. The sync after the
            // two creations refreshes the cached answer, so cached() lists both playlists.
            val key = runBlocking { api.sync(mac) }.deviceKey
            runBlocking {
                api.createPlaylist(mac, key, PlaylistDraft("m3u", "Démo", url = provider.m3uUrl(), epgUrl = provider.xmltvUrl()))
                api.createPlaylist(mac, key, PlaylistDraft("xtream", "Compte", host = provider.url(), username = "demo", password = "demo1234"))
                api.sync(mac)
            }
            ChannelRepository.init(app)
            runBlocking { ChannelRepository.load(api.cached()!!.playlists, true) }
            val a = Robolectric.buildActivity(DiagnosticActivity::class.java).setup().get()
            // The rerun button being enabled is taken as the end of the diagnostic run.
            Kit.waitUntil { a.findViewById<Button>(R.id.btnRerun).isEnabled }
            val report = a.findViewById<TextView>(R.id.txtReport).text.toString()
            for (line in listOf("java.lang.IllegalStateException: boum", "DNS localhost : ", "DoH (test) : 127.0.0.1",
                    "TCP ${portal.port()} : OK", "Version publiée : 0.10.1 (29)",
                    "TCP ${provider.port()} : OK", "127.0.0.1 : 200"))
                assertTrue("$line\n$report", report.contains(line))
            // Each playlist step: its HTTP probe (Xtream through player_api with the account) and its channels.
            for ((p, head) in api.cached()!!.playlists.zip(listOf("Liste « Démo » (M3U)", "Liste « Compte » (Xtream)"))) {
                // Each playlist's section runs from its heading to the next "Liste « " heading, so
                // one playlist's lines cannot satisfy another's check.
                val step = report.substringAfter(head).substringBefore("Liste « ")
                for (line in listOf("HTTP : 200", "Chaînes : ${ChannelRepository.reportFor(p.id)!!.channelCount} chaînes"))
                    assertTrue("$head $line\n$report", step.contains(line))
            }
            assertTrue("localhost A" in doh.queries())
            val summary = a.findViewById<TextView>(R.id.txtSummary).text.toString()
            // The regular expression accepts both the singular and the plural summary, for any
            // count.
            assertTrue(summary, Regex("\\d+ problèmes? détectés?").matches(summary))
            assertEquals("1 problème détecté", a.resources.getQuantityString(R.plurals.diag_summary_ko, 1, 1))
            assertEquals("3 problèmes détectés", a.resources.getQuantityString(R.plurals.diag_summary_ko, 3, 3))
        } finally { provider.stop(); doh.stop() }
    }

    /**
     * Opens the settings screen straight on its maintenance section, which hosts the update entry.
     */
    private fun host() = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_SECTION, SettingsActivity.SEC_MAINT)).setup().get()

    @Test fun upToDateByDefaultThenANewerVersionIsDownloadedAndInstalled() {
        val a = host()
        UpdateManager.checkNow(a)
        // The portal's default published version matches the installed one, so the check reports
        // the app as up to date.
        Kit.waitUntil { Kit.toast(a) == "Application à jour (0.10.1)" }
        publish(30, 150_000)
        // Allowing package installs lets the offer go on to the download and the install intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        UpdateManager.maybePropose(a, force = true)
        Kit.waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = Kit.dialog()
        assertEquals("Nouvelle version 0.30.0", offer.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.endsWith("Nouveau guide"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The ACTION_VIEW intent appears only after the download finishes, so waiting for it also
        // waits for the progress dialog to reach 100 %.
        Kit.waitUntil { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("Téléchargement… 100 %", Kit.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        val install = shadowOf(a).nextStartedActivity
        assertEquals("eu.fenrilio.myplayer.files", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The saved APK is exactly the published apk_size of 150 000 bytes.
        assertEquals(150_000L, File(a.cacheDir, "updates/MyPlayer-30.apk").length())

        // lastCheckAt is zeroed through reflection before silentCheck, which then reports the
        // published code 30.
        UpdateManager::class.java.getDeclaredField("lastCheckAt").apply { isAccessible = true }.setLong(UpdateManager, 0L)
        var newer: AppUpdate? = null
        UpdateManager.silentCheck(a) { newer = it }
        Kit.waitUntil { newer?.versionCode == 30 }
    }

    @Test fun onlyAHigherCodeIsNewerAndAShortApkIsRefused() {
        // Only the version code decides: 29 is not newer, while 30 is, whatever the name.
        assertFalse(AppUpdate(29, "0.10.1", "u", "").isNewer)
        assertTrue(AppUpdate(30, "0.11", "u", "").isNewer)
        val a = host()
        publish(29, 150_000)
        Kit.row(a, "Rechercher une mise à jour").performClick()
        Kit.waitUntil { Kit.toast(a) == "Application à jour (0.10.1)" }
        // Publishing code 31 with apk_size 50 000 makes the download fail as an incomplete APK, so
        // no install activity is started.
        publish(31, 50_000)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        UpdateManager.start(a, runBlocking { UpdateManager.check(a) }!!)
        Kit.waitUntil { Kit.toast(a) == "Échec de la mise à jour : Fichier APK incomplet" }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun aCrashIsLoggedAndARestartRightAfterSkipsAutoplay() {
        crash()
        assertTrue(CrashLog.read(app)!!.contains("IllegalStateException: boum"))
        assertTrue(CrashLog.crashedRecently(app))
        // The list start mode and a cleared autoplay flag leave the recent crash as the only
        // reason to skip autoplay.
        Settings.startMode = "list"; ProcessState.autoplayDone = false
        val a = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val info = ActivationActivity::class.java.getDeclaredField("info").apply { isAccessible = true }
        // info is filled in asynchronously; openDestination is private and needs it, so the test
        // waits and then calls it through reflection.
        Kit.waitUntil { info.get(a) != null }
        ActivationActivity::class.java.getDeclaredMethod("openDestination", DeviceInfo::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(a, info.get(a), true)
        assertEquals("Redémarrage après un arrêt inattendu : lecture automatique suspendue", Kit.toast(a))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ChannelsActivity::class.java.name, next.component!!.className)
        // The channels screen is started with autoplay set to false.
        assertFalse(next.getBooleanExtra("autoplay", true))
    }
}
