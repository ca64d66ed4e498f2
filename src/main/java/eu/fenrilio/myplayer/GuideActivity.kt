package eu.fenrilio.myplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.GuideRulerView
import eu.fenrilio.myplayer.ui.GuideStripView
import eu.fenrilio.myplayer.ui.SideSheet
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Grille du guide : une rangée par chaîne visible du groupe choisi (logo et nom à gauche, ses
 * programmes à droite), sous une règle commune. ◀ ▶ déplacent le curseur d'émission en émission
 * et la fenêtre de deux heures le suit ; OK regarde l'émission en cours, rejoue une émission
 * passée d'une chaîne en replay, ou pose / retire un rappel sur une émission à venir.
 */
class GuideActivity : BaseActivity() {

    companion object {
        private const val SLOT = 30L * 60_000L
        /** Horizon du guide chargé (EpgRepository garde ~1,5 jour à venir). */
        private const val HORIZON = 36L * 3600_000L
        /** Historique gardé pour une chaîne sans replay. */
        private const val HISTORY = 2L * 3600_000L
        private const val TONIGHT_HOUR = 21

        /** Début de la tranche de 30 min qui contient [t]. */
        private fun slot(t: Long) = t - t % SLOT
    }

    private lateinit var listGuide: RecyclerView
    private lateinit var ruler: GuideRulerView
    private lateinit var txtDay: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtEmpty: TextView
    private lateinit var btnGroup: Button

    private val adapter = RowAdapter()
    private var rows: List<Channel> = emptyList()
    private var group = ChannelRepository.GROUP_ALL
    private var favOnly = false

    /** Instant sélectionné ; l'émission qui le couvre est celle du curseur. */
    private var cursor = 0L
    private var windowStart = 0L
    private val windowMs get() = ruler.windowMs

    /** État du guide : null tant qu'il charge, puis vrai s'il est là. */
    private var epgOk: Boolean? = null

    private val dayFmt = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
    private val remindFmt = SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault())
    private val tickHandler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            render()
            tickHandler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        ChannelRepository.init(this); Reminders.init(this)

        listGuide = findViewById(R.id.listGuide)
        ruler = findViewById(R.id.ruler)
        txtDay = findViewById(R.id.txtDay)
        txtStatus = findViewById(R.id.txtStatus)
        txtEmpty = findViewById(R.id.txtEmpty)
        btnGroup = findViewById(R.id.btnGroup)
        findViewById<View>(R.id.txtKeysHint).isVisible = Settings.showKeyHints

        listGuide.layoutManager = LinearLayoutManager(this)
        listGuide.adapter = adapter
        listGuide.itemAnimator = null

        btnGroup.setOnClickListener { pickGroup() }
        txtDay.setOnClickListener { pickJump() }
        findViewById<View>(R.id.btnManage).setOnClickListener { showReminders() }
        listOf(btnGroup, txtDay, findViewById<View>(R.id.btnManage)).forEach { Focus.attach(it) }

        group = intent.getStringExtra(PlayerActivity.EXTRA_GROUP) ?: ChannelRepository.GROUP_ALL
        val now = System.currentTimeMillis()
        cursor = now; windowStart = slot(now)
        showRows(intent.getStringExtra(PlayerActivity.EXTRA_KEY))

        lifecycleScope.launch {
            epgOk = EpgRepository.ensureLoaded(this@GuideActivity)
            render()
        }
    }

    override fun onResume() {
        super.onResume()
        // The minute tick moves the now-line; a return may also bring reminders changed elsewhere.
        tickHandler.removeCallbacks(tick)
        tick.run()
    }

    override fun onPause() {
        super.onPause()
        tickHandler.removeCallbacks(tick)
    }

    // ── Rangées ---------------------------------------------------------------

    /** Chaînes du groupe (favorites seulement si demandé), état vide, et focus sur [focusKey]. */
    private fun showRows(focusKey: String? = null) {
        rows = ChannelRepository.channelsFor(group)
            .filter { !favOnly || ChannelRepository.isFavorite(it.key) }
        adapter.notifyDataSetChanged()
        btnGroup.text = ChannelRepository.groupLabel(this, group) +
            (if (favOnly) " · " + getString(R.string.guide_fav_only) else "")
        val empty = when {
            rows.isNotEmpty() -> 0
            ChannelRepository.channels.isEmpty() -> R.string.guide_no_channels_yet
            favOnly -> R.string.guide_no_favorites
            else -> R.string.guide_no_channels
        }
        txtEmpty.isVisible = empty != 0
        if (empty != 0) txtEmpty.setText(empty)
        // The window may reach back further with a catch-up channel in the rows.
        moveTo(cursor)
        val at = rows.indexOfFirst { it.key == focusKey }.coerceAtLeast(0)
        listGuide.scrollToPosition(at)
        listGuide.post {
            (listGuide.findViewHolderForAdapterPosition(at)?.itemView ?: btnGroup).requestFocus()
        }
    }

    /** Première tranche affichable : l'historique gardé, plus long avec une chaîne en replay. */
    private fun minStart(): Long =
        slot(System.currentTimeMillis()) - maxOf(HISTORY, (rows.maxOfOrNull { it.archiveDays } ?: 0) * 86_400_000L)

    private fun maxEnd(): Long = slot(System.currentTimeMillis()) + HORIZON

    /** Place le curseur en [t] (borné au guide) ; la fenêtre le suit par tranches de 30 min, et
     *  commence à sa tranche sur un saut. */
    private fun moveTo(t: Long, jump: Boolean = false) {
        val min = minStart(); val max = maxEnd()
        cursor = t.coerceIn(min, max - 1)
        if (jump || cursor < windowStart || cursor >= windowStart + windowMs) windowStart = slot(cursor)
        windowStart = windowStart.coerceIn(min, max - windowMs)
        render()
    }

    /** Émissions de [c] sur [from, to[, une fois le guide chargé (jamais celles d'un guide périmé). */
    private fun programmes(c: Channel, from: Long, to: Long): List<Programme> =
        if (epgOk == true) EpgRepository.programmes(c, from, to) else emptyList()

    /** ◀ ▶ : émission précédente ou suivante de [c] (une tranche de 30 min là où il n'y en a pas). */
    private fun step(c: Channel, dir: Int) {
        val cur = programmes(c, cursor, cursor + 1).firstOrNull()
        moveTo(if (dir > 0) cur?.stop ?: (slot(cursor) + SLOT)
        else {
            val edge = cur?.start ?: cursor
            programmes(c, edge - 1, edge).firstOrNull()?.start ?: slot(edge - 1)
        })
    }

    /** Ce soir à 21 h. */
    private fun tonight(): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, TONIGHT_HOUR); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Règle, jour, état du guide et bandes des rangées affichées. */
    private fun render() {
        if (isFinishing) return
        val now = System.currentTimeMillis()
        ruler.windowStart = windowStart; ruler.now = now; ruler.invalidate()
        txtDay.text = dayLabel(cursor)
        txtStatus.text = when {
            epgOk == null -> getString(R.string.guide_loading)
            epgOk == true -> ""
            ChannelRepository.epgUrls.isEmpty() -> getString(R.string.guide_no_epg)
            else -> getString(R.string.guide_failed)
        }
        for (i in 0 until listGuide.childCount) {
            (listGuide.getChildViewHolder(listGuide.getChildAt(i)) as RowAdapter.VH).bindStrip(now)
        }
    }

    private fun dayLabel(t: Long): String {
        val today = Calendar.getInstance()
        val d = Calendar.getInstance().apply { timeInMillis = t }
        return when ((d.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 366 +
                (d.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR))) {
            0 -> getString(R.string.guide_today)
            1 -> getString(R.string.guide_tomorrow)
            -1 -> getString(R.string.catchup_yesterday)
            else -> dayFmt.format(Date(t)).replaceFirstChar { it.uppercase() }
        }
    }

    // ── Actions -------------------------------------------------------------

    /** OK sur une rangée : selon l'émission sous le curseur. */
    private fun act(c: Channel) {
        val now = System.currentTimeMillis()
        val p = programmes(c, cursor, cursor + 1).firstOrNull()
        when {
            p != null && p.start > now -> {
                val added = Reminders.toggle(Reminders.Reminder(c.key, c.name, p.start, p.stop, p.title))
                if (added) toast(R.string.guide_reminder_set, AppToast.Kind.SUCCESS)
                else toast(R.string.guide_reminder_removed)
                render()
            }
            p != null && p.stop <= now && p.start in Catchup.starts(c, p.start, p.stop, now) -> replay(c, p)
            else -> startActivity(Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_KEY, c.key)
                .putExtra(PlayerActivity.EXTRA_GROUP, if (favOnly) ChannelRepository.GROUP_FAV else group))
        }
    }

    /** Rejoue une émission passée, avec le verrou parental de son groupe (comme l'écran Replay). */
    private fun replay(c: Channel, p: Programme) {
        val i = Catchup.playIntent(this, c, p) ?: return
        if (Settings.isGroupLocked(c.group)) {
            val key = DeviceId.savedKey(this) ?: return
            PinDialogs.ask(this, PortalApi(this), DeviceId.mac(this), key, getString(R.string.locked_group_title)) {
                Settings.groupsUnlocked = true; startActivity(i)
            }
        } else startActivity(i)
    }

    private fun pickGroup() {
        val groups = listOf(ChannelRepository.GROUP_ALL) + ChannelRepository.visibleGroups()
        val items = listOf(SideSheet.Item(getString(R.string.guide_fav_only), selected = favOnly, iconRes = R.drawable.ic_star)) +
            groups.map { SideSheet.Item(ChannelRepository.groupLabel(this, it), selected = it == group) }
        sheet.show(getString(R.string.guide_pick_group), null, items, initialFocus = groups.indexOf(group) + 1) { i ->
            if (i == 0) favOnly = !favOnly else group = groups[i - 1]
            showRows()
        }
    }

    private fun pickJump() {
        sheet.show(getString(R.string.guide_jump_title), null, listOf(
            SideSheet.Item(getString(R.string.guide_jump_now), iconRes = R.drawable.ic_clock),
            SideSheet.Item(getString(R.string.guide_jump_tonight)))) { i ->
            moveTo(if (i == 0) System.currentTimeMillis() else tonight(), jump = true)
        }
    }

    private fun showReminders() {
        val all = Reminders.all()
        sheet.show(getString(R.string.guide_reminders), getString(R.string.guide_reminders_help),
            all.map { SideSheet.Item(it.title, "${it.channel} · ${remindFmt.format(Date(it.start))}", selected = true) }) { i ->
            Reminders.toggle(all[i])
            toast(R.string.guide_reminder_removed)
            render()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!sheet.isShowing) {
            val pos = listGuide.focusedChild?.let { listGuide.getChildAdapterPosition(it) } ?: -1
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> rows.getOrNull(pos)?.let {
                    step(it, if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1); return true
                }
                KeyEvent.KEYCODE_MENU -> { pickJump(); return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private inner class RowAdapter : RecyclerView.Adapter<RowAdapter.VH>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_guide_row, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val c = rows[position]
            h.name.text = c.name
            h.logo.isVisible = Settings.showLogos
            if (Settings.showLogos) h.logo.load(c.logo) {
                placeholder(R.drawable.ic_tv)
                error(R.drawable.ic_tv)
            }
            h.bindStrip(System.currentTimeMillis())
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.imgLogo)
            val name: TextView = v.findViewById(R.id.txtName)
            val strip: GuideStripView = v.findViewById(R.id.strip)
            init {
                v.setOnClickListener { rows.getOrNull(bindingAdapterPosition)?.let { act(it) } }
                // Only the focused row shows the cursor.
                v.setOnFocusChangeListener { _, _ -> bindStrip(System.currentTimeMillis()) }
            }

            fun bindStrip(now: Long) {
                val c = rows.getOrNull(bindingAdapterPosition) ?: return
                val windowEnd = windowStart + windowMs
                strip.windowMs = windowMs
                strip.bind(
                    programmes(c, windowStart, windowEnd), windowStart,
                    if (itemView.hasFocus()) cursor else -1L, now,
                    when (epgOk) {
                        null -> getString(R.string.guide_loading)
                        true -> null
                        false -> getString(R.string.guide_no_epg_short)
                    },
                    Reminders.startsFor(c.key),
                    if (epgOk == true) Catchup.starts(c, windowStart, windowEnd, now) else emptySet()
                )
            }
        }
    }
}
