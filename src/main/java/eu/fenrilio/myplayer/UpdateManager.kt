package eu.fenrilio.myplayer

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import eu.fenrilio.myplayer.ui.AppToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Mise à jour "1 clic" : GET /api/v1/app/version (public), propose le nouvel APK,
 * le télécharge dans le cache interne et ouvre l'installeur système via FileProvider.
 */
object UpdateManager {
    private const val CHECK_INTERVAL_MS = 15 * 60 * 1000L // 15 min entre 2 vérifs à l'ouverture

    /** Intervalle (ms) recommandé entre 2 vérifications silencieuses de fond (6 h). */
    const val BACKGROUND_INTERVAL_MS = 6 * 3600 * 1000L

    @Volatile var lastCheckAt = 0L
        private set

    /** Mise à jour plus récente connue d'après le dernier check. */
    @Volatile var available: AppUpdate? = null
        private set
    /** Dernier versionCode refusé : pas re-proposé à chaque ouverture. */
    @Volatile private var declinedCode: Int = 0

    /**
     * Vérif non-bloquante à chaque ouverture de l'app. Propose le dialogue si une
     * version plus récente existe, mais pas si l'utilisateur vient de la refuser.
     * [force]=true = vérif manuelle (bouton) : dialogue même si refusé avant.
     */
    fun maybePropose(activity: AppCompatActivity, force: Boolean = false) {
        if (!force && !Settings.autoUpdate) return // activé dans Paramètres
        if (!force && System.currentTimeMillis() - lastCheckAt < CHECK_INTERVAL_MS) return
        lastCheckAt = System.currentTimeMillis()
        activity.lifecycleScope.launch {
            val u = try { check(activity) } catch (e: Exception) { null } ?: return@launch
            available = if (u.isNewer) u else null
            if (!u.isNewer) return@launch
            if (!force && u.versionCode == declinedCode) return@launch
            if (!activity.isFinishing &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                propose(activity, u)
            }
        }
    }

    /**
     * Vérif de fond silencieuse : aucune UI, aucun toast. N'appelle [onNewer] que
     * si une nouvelle version existe (et n'a pas été refusée).
     */
    fun silentCheck(activity: AppCompatActivity, onNewer: (AppUpdate) -> Unit) {
        if (!Settings.autoUpdate) return // activé dans Paramètres
        if (System.currentTimeMillis() - lastCheckAt < BACKGROUND_INTERVAL_MS) return
        lastCheckAt = System.currentTimeMillis()
        activity.lifecycleScope.launch {
            val u = try { check(activity) } catch (e: Exception) { null } ?: return@launch
            available = if (u.isNewer) u else null
            if (u.isNewer && u.versionCode != declinedCode) onNewer(u)
        }
    }

    /** Vérif manuelle (bouton Paramètres) : propose si une version est dispo, sinon toast.
     *  Met à jour [available] d'après le check réel. [onDone] reçoit le résultat
     *  pour rafraîchir l'affichage. */
    fun checkNow(activity: AppCompatActivity, onDone: ((AppUpdate?) -> Unit)? = null) {
        activity.lifecycleScope.launch {
            val u = try { check(activity) } catch (e: Exception) { null }
            lastCheckAt = System.currentTimeMillis()
            available = if (u?.isNewer == true) u else null
            when {
                u == null -> AppToast.show(activity,
                    activity.getString(R.string.update_check_failed), AppToast.Kind.ERROR)
                !u.isNewer -> AppToast.show(activity,
                    activity.getString(R.string.update_none, BuildConfig.VERSION_NAME), AppToast.Kind.SUCCESS)
                else -> propose(activity, u)
            }
            onDone?.invoke(available)
        }
    }

    /** Renvoie l'AppUpdate si une méta est dispo (sinon null, louche = ignoré). */
    suspend fun check(context: android.content.Context): AppUpdate? = withContext(Dispatchers.IO) {
        val base = PortalApi.baseUrl(context).trimEnd('/')
        val url = "$base/api/v1/app/version"
        val req = Request.Builder().url(url).header("Accept", "application/json")
            .header("User-Agent", "MyPlayer/${BuildConfig.VERSION_NAME}").build()
        Net.client(connectMs = 10_000, readMs = 15_000).newCall(req).execute().use { r ->
            if (r.code != 200) return@withContext null
            val j = JSONObject(r.body?.string() ?: "")
            val code = j.optInt("version_code", 0)
            val apk = j.optString("apk_url")
            if (code <= 0 || apk.isBlank()) return@withContext null
            AppUpdate(code, j.optString("version_name"), apk, j.optString("notes"))
        }
    }

    /** Télécharge l'APK dans cacheDir/updates/MyPlayer-<code>.apk (supprime les anciens). */
    suspend fun download(context: android.content.Context, update: AppUpdate,
                         onProgress: suspend (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "MyPlayer-${update.versionCode}.apk")
        val req = Request.Builder().url(update.apkUrl).header("User-Agent", "MyPlayer/${BuildConfig.VERSION_NAME}").build()
        Net.client(connectMs = 15_000, readMs = 60_000).newCall(req).execute().use { r ->
            if (r.code != 200) error("HTTP ${r.code}")
            val body = r.body ?: error("Réponse vide")
            val total = body.contentLength()
            var done = 0L
            var lastPct = -1
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        val pct = if (total > 0) (done * 100 / total).toInt() else -1
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
            }
            if (file.length() < 100_000) error("Fichier APK incomplet")
        }
        file
    }

    fun canInstall(context: android.content.Context): Boolean =
        Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

    fun requestInstallPermission(context: android.content.Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")))
        }
    }

    /** Ouvre l'installeur système sur le fichier APK via FileProvider. */
    fun install(context: android.content.Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** Dialogue "nouvelle version" (versionName + notes) → télécharge puis installe. */
    fun propose(activity: AppCompatActivity, u: AppUpdate) {
        val msg = activity.getString(R.string.update_dialog_msg) +
            (if (u.notes.isNotBlank()) "\n\n${u.notes}" else "")
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_dialog_title,
                u.versionName.ifBlank { u.versionCode.toString() }))
            .setMessage(msg)
            .setPositiveButton(R.string.btn_update) { _, _ -> start(activity, u) }
            .setNegativeButton(R.string.later) { _, _ -> declinedCode = u.versionCode }
            .show()
    }

    fun start(activity: AppCompatActivity, u: AppUpdate) {
        if (!canInstall(activity)) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.update_permission_msg)
                .setPositiveButton(R.string.ok) { _, _ -> requestInstallPermission(activity) }
                .show()
            return
        }
        val dlg = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_dialog_title, u.versionName))
            .setMessage(activity.getString(R.string.update_downloading, 0))
            .setCancelable(false).show()
        activity.lifecycleScope.launch {
            try {
                val file = download(activity, u) { pct ->
                    withContext(Dispatchers.Main) {
                        dlg.setMessage(activity.getString(R.string.update_downloading, pct.coerceAtLeast(0)))
                    }
                }
                dlg.dismiss()
                install(activity, file)
            } catch (e: Exception) {
                dlg.dismiss()
                AppToast.show(activity,
                    activity.getString(R.string.update_error, e.message ?: e.javaClass.simpleName),
                    AppToast.Kind.ERROR)
            }
        }
    }
}
