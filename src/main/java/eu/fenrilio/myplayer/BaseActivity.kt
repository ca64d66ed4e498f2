/*
 * Serves as the shared base for app screens. It applies the text scale from Settings in
 * attachBaseContext, and applies the theme and overlays before super.onCreate. While resumed, it
 * checks reminders every 20 seconds and shows the first due one in the side sheet. It also maps
 * remote keys: the search key opens SearchActivity, and Back or D-pad right close an open sheet.
 * The uiVersion captured in onCreate is compared in onResume, and the screen is recreated if it
 * changed.
 */
package eu.fenrilio.myplayer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.SideSheet
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wspólna baza ekranów: własny [SideSheet], globalny odbiór przypomnień w panelu,
 * SearchActivity przez klawisz lupy pilota, skala czcionki i motyw z ustawień
 * oraz wyłączanie animacji motywu.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Lazy, so the sheet is built on first use; it is shared by reminders, key handling and
     * subclasses.
     */
    val sheet by lazy { SideSheet(this) }

    /** Skala czcionki z ustawień (fontScale wpływa też na rozmiary w sp). */
    override fun attachBaseContext(newBase: Context) {
        Settings.init(newBase)
        val s = Settings.textScale
        // Multiplies the device scale, e.g. 1.0 × 1.2 gives 1.2; a setting of exactly 1 keeps the
        // original context.
        if (s != 1f) {
            val cfg = Configuration(newBase.resources.configuration)
            cfg.fontScale *= s
            super.attachBaseContext(newBase.createConfigurationContext(cfg))
        } else super.attachBaseContext(newBase)
    }

    /**
     * -1 until onCreate records the current version.
     */
    private var uiVersion = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and overlays must be set before super.onCreate so views inflate with them.
        setTheme(Settings.themeRes())
        applyThemeOverlays()
        uiVersion = Settings.uiVersion
        super.onCreate(savedInstanceState)
    }

    /** Doważenia motywu (override w podklasie — najpierw super!). */
    protected open fun applyThemeOverlays() {
        if (Settings.animations == "none") theme.applyStyle(R.style.ThemeOverlay_MyPlayer_NoAnim, true)
    }

    private val reminderHandler = Handler(Looper.getMainLooper())
    private val reminderTick = object : Runnable {
        override fun run() {
            checkReminders()
            // Reschedules itself; it runs only between onResume and onPause, because both remove
            // pending ticks.
            reminderHandler.postDelayed(this, 20_000)
        }
    }

    override fun onResume() {
        super.onResume()
        CrashLog.currentScreen = javaClass.simpleName
        if (uiVersion != Settings.uiVersion) {     // zmiana wersji UI → przebuduj ekran
            // Returning skips scheduling reminders on a screen that is about to be rebuilt.
            recreate(); return
        }
        Reminders.init(this)
        // Removing before posting keeps repeated resumes from starting two loops.
        reminderHandler.removeCallbacks(reminderTick)
        reminderHandler.postDelayed(reminderTick, 1_500)
    }

    override fun onPause() {
        super.onPause()
        reminderHandler.removeCallbacks(reminderTick)
    }

    private fun checkReminders() {
        // An open sheet is never replaced; the next tick tries again.
        if (isFinishing || sheet.isShowing) return
        // Only the first due reminder is shown per tick.
        val r = Reminders.due().firstOrNull() ?: return
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(r.start))
        sheet.show(getString(R.string.reminder_title), "${r.title} · ${r.channel} · $time",
            listOf(
                SideSheet.Item(getString(R.string.reminder_zap, r.channel), iconRes = R.drawable.ic_play),
                SideSheet.Item(getString(R.string.reminder_dismiss))
            )
        ) { i ->
            if (i == 0) {
                ChannelRepository.init(this)
                val ch = ChannelRepository.get(r.channelKey)
                // If the key no longer resolves, a warning toast replaces opening PlayerActivity;
                // any choice other than index 0 does nothing here.
                if (ch == null) toast(R.string.reminder_channel_gone, AppToast.Kind.WARN)
                else startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra("key", ch.key)
                    .putExtra("group", ch.group))
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The search key is ignored on SearchActivity, on ActivationActivity and while the sheet
        // is open.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && this !is SearchActivity
            && this !is ActivationActivity && !sheet.isShowing) {
            startActivity(Intent(this, SearchActivity::class.java)); return true
        }
        if (sheet.isShowing) {
            when (keyCode) {
                // These keys are consumed; other keys fall through to default handling.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    sheet.dismiss(); return true
                }
            }
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Applies the same rule when back arrives through onBackPressed.
        if (sheet.isShowing) sheet.dismiss() else super.onBackPressed()
    }

    /** Toast w stylu aplikacji. */
    fun toast(text: CharSequence, kind: AppToast.Kind = AppToast.Kind.INFO) {
        AppToast.show(this, text, kind)
    }

    fun toast(resId: Int, kind: AppToast.Kind = AppToast.Kind.INFO) {
        AppToast.show(this, getString(resId), kind)
    }
}
