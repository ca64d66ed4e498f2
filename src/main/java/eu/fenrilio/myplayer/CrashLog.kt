package eu.fenrilio.myplayer

import android.app.Application
import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Capture minimale des plantages non rattrapés : on relaie l'handler global existant en
 * écrivant le dernier stack trace dans un petit fichier interne lisible depuis un écran normal.
 *
 * Aucun envoi réseau : le rapport reste sur l'appareil.
 */
object CrashLog {
    private const val FILE = "last_crash.txt"

    /** Type d'écran courant (activité active) — injecté dans chaque entrée. */
    @Volatile var currentScreen: String = "?"

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
                // Locale.US keeps the timestamp format independent of the device language.
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                val header = buildString {
                    appendLine(stamp)
                    append("MyPlayer ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(") · ")
                    append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL)
                    append(" · Android ").appendLine(android.os.Build.VERSION.RELEASE)
                    append("Écran : ").append(currentScreen).append(" · thread : ").appendLine(thread.name)
                }
                // Each crash overwrites the previous report; only the first 6000 characters of the
                // trace are kept.
                File(app.filesDir, FILE).writeText(header + trace.take(6000)) // borné : pas de vidage disque
            } catch (e: Exception) {
                // l'écriture du rapport ne doit pas empêcher le relais vers l'handler d'origine
            }
            // Always forwarded, even when writing the report failed, so the previous handler still
            // runs.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Dernier rapport de crash, ou null s'il n'y en a pas (ou s'il a été effacé). */
    fun read(context: Context): String? = try {
        File(context.filesDir, FILE).takeIf { it.exists() }?.readText()
    } catch (e: Exception) { null }

    /** Horodatage (ms) du dernier crash enregistré, 0 s'il n'y en a pas. */
    fun lastCrashAt(context: Context): Long = try {
        // The file's modification time serves as the crash time; a missing file gives 0, so
        // crashedRecently is false for any ordinary withinMs.
        File(context.filesDir, FILE).takeIf { it.exists() }?.lastModified() ?: 0L
    } catch (e: Exception) { 0L }

    /** Vrai si un crash a eu lieu dans les [withinMs] dernières millisecondes (défaut 3 min). */
    fun crashedRecently(context: Context, withinMs: Long = 3 * 60 * 1000L): Boolean =
        System.currentTimeMillis() - lastCrashAt(context) < withinMs

    fun clear(context: Context) {
        try { File(context.filesDir, FILE).delete() } catch (e: Exception) { }
    }
}
