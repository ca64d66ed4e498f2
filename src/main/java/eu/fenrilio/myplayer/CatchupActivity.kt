/*
 * Shows a two-pane replay browser: a list of channels that have an archive, and the chosen
 * channel's past programmes with day headers. onCreate loads the channels, picks the starting one
 * and calls select(), which rebuilds the shared rows list and refreshes both adapters; a coroutine
 * then waits for the guide and calls select() again. Focusing a channel row also calls select(),
 * D-pad left and right move focus between the two lists, and clicking a programme goes through
 * play(), which may ask for a PIN before starting playback. Both adapters read the activity's
 * channels, current and rows fields.
 */
package eu.fenrilio.myplayer

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import eu.fenrilio.myplayer.ui.Focus

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Replay (timeshift) browser with two lists in one screen:
 *   - channel list (only the provider channels that carry a catch-up window),
 *   - the selected channel's past programmes grouped by day.
 * OK on a programme plays it, OK on a channel moves focus to its programmes.
 */
class CatchupActivity : BaseActivity() {

    /**
     * Intent extra holding a channel key, matched against Channel.key in onCreate.
     */
    companion object { const val EXTRA_CHANNEL = "channel" }

    /**
     * One entry of the flat programme list: a Day header comes before the first programme of each
     * calendar day, and ProgAdapter maps Day to view type 0 and Prog to type 1.
     */
    private sealed class Row {
        class Day(val label: String) : Row()
        class Prog(val p: Programme) : Row()
    }

    private lateinit var listChannels: RecyclerView
    private lateinit var listProgrammes: RecyclerView
    private lateinit var txtEmpty: TextView
    private lateinit var txtStatus: TextView

    private val chanAdapter = ChanAdapter()
    private val progAdapter = ProgAdapter()

    /**
     * State shared with both adapters; rows is only replaced inside select(), and current is the
     * channel whose programmes rows holds.
     */
    private var channels: List<Channel> = emptyList()
    private var current: Channel? = null
    private var rows: List<Row> = emptyList()

    /**
     * fmt renders each programme's start and stop times; dayFmt names days older than yesterday.
     */
    private val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFmt = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catchup)
        ChannelRepository.init(this); Resume.init(this)

        listChannels = findViewById(R.id.listChannels)
        listProgrammes = findViewById(R.id.listProgrammes)
        txtEmpty = findViewById(R.id.txtEmpty)
        txtStatus = findViewById(R.id.txtStatus)

        listChannels.layoutManager = LinearLayoutManager(this)
        listChannels.adapter = chanAdapter
        listChannels.itemAnimator = null
        listProgrammes.layoutManager = LinearLayoutManager(this)
        listProgrammes.adapter = progAdapter
        listProgrammes.itemAnimator = null

        // The channel list is loaded once here and is not reloaded when the guide finishes
        // loading.
        channels = Catchup.channelsWithArchive()
        chanAdapter.notifyDataSetChanged()

        // Opened for a given channel: select it and put focus on its first programme
        // (child 0 of the programme list is the day header).
        val wanted = intent.getStringExtra(EXTRA_CHANNEL)
        // indexOfFirst gives -1 when there is no extra or no key matches, so coerceAtLeast(0)
        // falls back to the first channel; for example, a null extra gives -1, which becomes 0.
        val start = channels.indexOfFirst { it.key == wanted }.coerceAtLeast(0)
        when {
            channels.isEmpty() -> {
                txtEmpty.text = getString(R.string.catchup_none); txtEmpty.visibility = View.VISIBLE
            }
            else -> {
                select(channels[start]) // fill the programme panel
                listChannels.scrollToPosition(start)
                // Posted so it runs after layout, when the row's view holder can exist; if that
                // position is still not laid out, the first visible child gets focus instead.
                listChannels.post {
                    (listChannels.findViewHolderForAdapterPosition(start)?.itemView
                        ?: listChannels.getChildAt(0))?.requestFocus()
                }
                // getChildAt counts visible children, not adapter positions; with fewer than two
                // rows focus goes to child 0, and with none nothing is focused.
                if (wanted != null) listProgrammes.post { // already via a channel → programme 1st
                    (listProgrammes.getChildAt(1) ?: listProgrammes.getChildAt(0))?.requestFocus()
                }
            }
        }

        // ensureLoaded suspends until the guide is available; "loading" is shown only if it was
        // not ready at launch.
        lifecycleScope.launch {
            txtStatus.text = if (EpgRepository.ready) "" else getString(R.string.guide_loading)
            EpgRepository.ensureLoaded(this@CatchupActivity)
            txtStatus.text = ""
            // select() is run again so programmes that were missing before the guide loaded now
            // appear for the open channel.
            current?.let { select(it) } // refresh the open channel once the guide arrives
        }
    }

    /** Selects a channel and rebuilds the programme panel (grouped by day). */
    private fun select(c: Channel) {
        current = c
        val progs = Catchup.programmes(c)
        val out = ArrayList<Row>()
        var lastDay = -1
        for (p in progs) {
            val cal = Calendar.getInstance().apply { timeInMillis = p.start }
            // Gives one key per calendar day because DAY_OF_YEAR never reaches 400: day 2 of year
            // Y gives 400Y+2, while day 365 of year Y-1 gives 400Y-35.
            val d = cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR) * 400
            // A header is added whenever the day key differs from the previous programme's, so
            // headers group consecutive programmes in the order Catchup.programmes returns them.
            if (d != lastDay) { out.add(Row.Day(dayLabel(p.start))); lastDay = d }
            out.add(Row.Prog(p))
        }
        rows = out
        progAdapter.notifyDataSetChanged()
        txtEmpty.visibility = if (out.isEmpty()) View.VISIBLE else View.GONE
        // The empty text is visible only when there are no rows, and it names the channel; it
        // reads "loading" instead of "no programmes" until the guide is ready.
        txtEmpty.text = getString(if (EpgRepository.ready) R.string.catchup_no_programmes else R.string.guide_loading, c.name)
        chanAdapter.notifyDataSetChanged() // re-mark the selected channel
    }

    private fun dayLabel(t: Long): String {
        val now = Calendar.getInstance()
        val d = Calendar.getInstance().apply { timeInMillis = t }
        // Difference in whole days between now and t; 0 gives "today" and 1 gives "yesterday". For
        // example, today being day 100 and t on day 99 of the same year gives 1.
        return when ((now.get(Calendar.YEAR) - d.get(Calendar.YEAR)) * 366 +
                (now.get(Calendar.DAY_OF_YEAR) - d.get(Calendar.DAY_OF_YEAR))) {
            0 -> getString(R.string.guide_today)
            1 -> getString(R.string.catchup_yesterday)
            else -> dayFmt.format(Date(t)).replaceFirstChar { it.uppercase() }
        }
    }

    /** Play a past programme, honouring the channel group's parental lock. */
    private fun play(c: Channel, p: Programme) {
        // Returns without doing anything when Catchup cannot build an intent for this programme.
        val i = Catchup.playIntent(this, c, p) ?: return
        fun launch() { startActivity(i) }
        if (Settings.isGroupLocked(c.group)) {
            // A locked group needs the saved device key; if there is none, nothing plays and no
            // PIN is asked for.
            val key = DeviceId.savedKey(this) ?: return
            val m = DeviceId.mac(this)
            // After the PIN is accepted, Settings.groupsUnlocked is set before the programme
            // starts.
            PinDialogs.ask(this, PortalApi(this), m, key, getString(R.string.locked_group_title)) { Settings.groupsUnlocked = true; launch() }
        } else launch()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While the sheet is showing, every key goes to the base handling, so focus does not jump
        // between the panes.
        val sheetOpen = sheet.isShowing
        if (!sheetOpen && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && listChannels.hasFocus()) {
            (listProgrammes.getChildAt(1) ?: listProgrammes.getChildAt(0))?.requestFocus()
            return true
        }
        if (!sheetOpen && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && listProgrammes.hasFocus()) {
            // current is null or not in the list when indexOf returns -1; that is coerced to 0,
            // the first channel.
            val idx = channels.indexOf(current).coerceAtLeast(0)
            (listChannels.findViewHolderForAdapterPosition(idx)?.itemView ?: listChannels.getChildAt(0))?.requestFocus()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private inner class ChanAdapter : RecyclerView.Adapter<ChanAdapter.VH>() {
        // Stable ids keep the focused row's view through select()'s notifyDataSetChanged, so the
        // focus stays on the channel just chosen.
        init { setHasStableIds(true) }
        /**
         * The id is the position, so a row keeps its id across select()'s refresh as long as the
         * channel list itself stays the same.
         */
        override fun getItemId(position: Int) = position.toLong()
        override fun getItemCount() = channels.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.imgThumb)
            val title: TextView = v.findViewById(R.id.txtTitle)
            val detail: TextView = v.findViewById(R.id.txtDetail)
            val kind: TextView = v.findViewById(R.id.txtKind)
            init {
                // OK on a channel does not play anything; it moves focus to the first programme
                // (child 1, after the day header).
                v.setOnClickListener {
                    (listProgrammes.getChildAt(1) ?: listProgrammes.getChildAt(0))?.requestFocus()
                }
                // Moving D-pad focus onto a channel selects it at once; the check skips rebuilding
                // when it is already current, and bindingAdapterPosition is negative while the
                // holder is not bound.
                v.setOnFocusChangeListener { vv, f ->
                    Focus.animate(vv, f, 1.02f)
                    if (f) {
                        val p = bindingAdapterPosition
                        if (p >= 0 && channels[p] != current) select(channels[p])
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val c = channels[position]
            Coil.imageLoader(h.thumb.context).enqueue(
                ImageRequest.Builder(h.thumb.context).data(c.logo)
                    .target(h.thumb)
                    .placeholder(R.drawable.ic_tv).error(R.drawable.ic_tv).build()
            )
            h.title.text = c.name
            // archiveDays serves both as the plural count and as the number shown in the text.
            h.detail.text = resources.getQuantityString(R.plurals.catchup_days, c.archiveDays, c.archiveDays)
            h.kind.visibility = View.GONE
            // Only the current channel's row is activated; select() rebinds all rows so this
            // follows the selection.
            h.itemView.isActivated = c == current
        }
    }

    private inner class ProgAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size
        /**
         * onCreateViewHolder relies on this same 0/1 mapping to inflate a header or a programme
         * layout.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is Row.Day) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == 0) DayVH(inf.inflate(R.layout.item_search_header, parent, false))
            else ProgVH(inf.inflate(R.layout.item_search, parent, false))
        }

        inner class DayVH(v: View) : RecyclerView.ViewHolder(v) {
            val txt: TextView = v.findViewById(R.id.txtHeader)
        }

        inner class ProgVH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.imgThumb)
            val title: TextView = v.findViewById(R.id.txtTitle)
            val detail: TextView = v.findViewById(R.id.txtDetail)
            val kind: TextView = v.findViewById(R.id.txtKind)
            init {
                v.setOnClickListener {
                    // Clicks with no bound position, or on a header row, are ignored by getOrNull
                    // and the safe cast.
                    val r = rows.getOrNull(bindingAdapterPosition) as? Row.Prog ?: return@setOnClickListener
                    val c = current ?: return@setOnClickListener
                    play(c, r.p)
                }
                Focus.attach(v, 1.02f)
            }
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            when (val r = rows[position]) {
                is Row.Day -> (h as DayVH).txt.text = r.label
                is Row.Prog -> {
                    val vh = h as ProgVH
                    // Programme rows reuse the channel row layout, so the thumbnail slot is
                    // hidden.
                    vh.thumb.visibility = View.GONE
                    vh.title.text = r.p.title
                    // The resume record is keyed by channel and programme start, and it is absent
                    // when no channel is selected.
                    val pos = current?.let { Resume.get(Catchup.key(it, r.p.start)) }
                    vh.detail.text = "${fmt.format(Date(r.p.start))} – ${fmt.format(Date(r.p.stop))}" +
                        (if (!r.p.desc.isNullOrBlank()) " · ${r.p.desc}" else "")
                    vh.kind.visibility = View.VISIBLE
                    // Progress percent is positionMs*100/durationMs: 30 minutes watched out of 60
                    // gives 1,800,000*100/3,600,000 = 50. The durationMs > 0 check prevents
                    // dividing by zero and falls back to the plain replay label.
                    vh.kind.text = if (pos != null && pos.durationMs > 0)
                        getString(R.string.catchup_resume, (pos.positionMs * 100 / pos.durationMs).toInt())
                    else getString(R.string.catchup_kind)
                }
            }
        }
    }
}
