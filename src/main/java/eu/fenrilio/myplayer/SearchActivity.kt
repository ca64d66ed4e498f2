/*
 * Turns the query into a flat list of typed Rows shown in one RecyclerView with two view types.
 * Typing, whether from the system keyboard or the on-screen key row, posts render after 250 ms and
 * cancels any pending one, so a search runs once per pause. render also cancels a pending post
 * when called directly. A blank query lists the search history; otherwise SearchIndex results
 * appear under headers, in the order channels, films, series, programmes. Clicks go through open:
 * a history row fills the field, and any other row records the query and opens the player or the
 * film/series screen.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.Keyboard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recherche globale (touche loupe du pilote) : chaînes par nom ou numéro, films, séries et
 * émissions en cours ou à venir, via [SearchIndex]. Requête vide : l'historique des recherches.
 * Une rangée de touches à l'écran permet de taper au pilote.
 */
class SearchActivity : BaseActivity() {

    /**
     * Every list item. Header rows get view type 0 and a holder with no click listener.
     */
    private sealed class Row {
        class Header(val label: String) : Row()
        class History(val q: String) : Row()
        class Chan(val c: Channel) : Row()
        class Vod(val e: VodEntry) : Row()
        class Prog(val c: Channel, val p: Programme) : Row()
    }

    private lateinit var edit: EditText
    private lateinit var list: RecyclerView
    private lateinit var txtEmpty: TextView
    private lateinit var txtStatus: TextView

    /**
     * Replaced whole by render; the adapter reads it directly.
     */
    private var rows: List<Row> = emptyList()
    private val adapter = Adapter()
    private val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Typing restarts the delay, so one search runs when the user pauses.
    private val handler = Handler(Looper.getMainLooper())
    private val runSearch = Runnable { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        ChannelRepository.init(this); CatalogRepository.init(this)

        edit = findViewById(R.id.editQuery)
        list = findViewById(R.id.listResults)
        txtEmpty = findViewById(R.id.txtEmpty)
        txtStatus = findViewById(R.id.txtStatus)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // No animations, since each render swaps the whole list through notifyDataSetChanged.
        list.itemAnimator = null

        // Every edit, including on-screen key presses, restarts the 250 ms delay.
        edit.doAfterTextChanged { handler.removeCallbacks(runSearch); handler.postDelayed(runSearch, 250) }
        // The search action keeps the query and moves to the first result.
        Keyboard.manage(edit) { Settings.addSearch(edit.text.toString()); render(); focusFirst() }
        buildKeys(findViewById(R.id.keys))
        // The field starts empty, so the first render shows the history.
        render()
    }

    override fun onDestroy() {
        // Cancels a pending search so render never runs after destroy.
        handler.removeCallbacks(runSearch)
        super.onDestroy()
    }

    /** Touches à l'écran : lettres, chiffres, espace, effacer et clavier du système. */
    private fun buildKeys(keys: ViewGroup) {
        // 36 characters, A–Z then 0–9. The labels add space, delete and system keyboard at indexes
        // 36, 37 and 38.
        val chars = ('A'..'Z') + ('0'..'9')
        val labels = chars.map { it.toString() } + listOf(getString(R.string.search_key_space),
            getString(R.string.search_key_delete), getString(R.string.search_key_system))
        labels.forEachIndexed { i, label ->
            val k = TextView(this, null, 0, R.style.Widget_MyPlayer_Button)
            k.text = label
            k.isFocusable = true
            k.setOnClickListener {
                val t = edit.text
                // Offset from the end of the characters: 0 is space, 1 is delete, 2 is the system
                // keyboard. Characters come out negative and go to else; for example, 'B' at index
                // 1 gives −35 and appends "b".
                when (i - chars.size) {
                    0 -> t.append(" ")
                    // Removes only the last character, and does nothing on an empty field.
                    1 -> if (t.isNotEmpty()) t.delete(t.length - 1, t.length)
                    2 -> {
                        edit.requestFocus()
                        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                            ?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
                    }
                    else -> t.append(label.lowercase())
                }
            }
            Focus.attach(k, 1.1f)
            keys.addView(k)
        }
    }

    private fun render() {
        // A direct call cancels the delayed one, so the same query is not searched twice.
        handler.removeCallbacks(runSearch)
        val q = edit.text.toString()
        val out = ArrayList<Row>()
        // isBlank treats a whitespace-only query as empty, so it shows the history.
        if (q.isBlank()) {
            val history = Settings.searchHistory
            if (history.isNotEmpty()) {
                out += Row.Header(getString(R.string.search_history))
                history.forEach { out += Row.History(it) }
            }
            txtStatus.text = if (history.isNotEmpty()) getString(R.string.search_history_hint) else ""
            // Set even when results exist; txtEmpty is shown only when no row was built.
            txtEmpty.text = getString(R.string.search_empty_hint)
        } else {
            val r = SearchIndex.search(q)
            // Skips empty lists, so a header never appears without results under it.
            fun <T> section(title: Int, items: List<T>, row: (T) -> Row) {
                if (items.isEmpty()) return
                out += Row.Header(getString(title)); items.forEach { out += row(it) }
            }
            section(R.string.search_sec_channels, r.channels) { Row.Chan(it) }
            section(R.string.sec_movies, r.movies) { Row.Vod(it) }
            section(R.string.sec_series, r.series) { Row.Vod(it) }
            section(R.string.search_sec_programmes, r.programmes) { Row.Prog(it.first, it.second) }
            val count = r.channels.size + r.movies.size + r.series.size + r.programmes.size
            // The summed count and r.ms fill the status string, which stays blank when nothing
            // matched.
            txtStatus.text = if (r.isEmpty) "" else getString(R.string.search_status, count, r.ms)
            // The no-result message quotes the trimmed query.
            txtEmpty.text = getString(R.string.search_no_result, q.trim())
        }
        rows = out
        adapter.notifyDataSetChanged()
        txtEmpty.visibility = if (out.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun focusFirst() {
        // Row 0 is a section header; the first result is row 1.
        list.post { (list.findViewHolderForAdapterPosition(1)?.itemView)?.requestFocus() }
    }

    private fun open(row: Row) {
        // setText schedules a delayed search through the text watcher; the immediate render
        // cancels it. setSelection puts the cursor at the end.
        if (row is Row.History) { edit.setText(row.q); edit.setSelection(row.q.length); render(); return }
        // Any non-history row records the query first, including a header, which then returns
        // without opening anything.
        Settings.addSearch(edit.text.toString())
        val i = when (row) {
            is Row.Chan -> player(row.c)
            // A programme opens its channel in the player.
            is Row.Prog -> player(row.c)
            is Row.Vod -> Intent(this, MovieActivity::class.java).putExtra(MovieActivity.EXTRA_KEY, row.e.key)
            else -> return
        }
        startActivity(i)
    }

    /**
     * Plays the channel within its own group.
     */
    private fun player(c: Channel) = Intent(this, PlayerActivity::class.java)
        .putExtra(PlayerActivity.EXTRA_KEY, c.key)
        .putExtra(PlayerActivity.EXTRA_GROUP, c.group)

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size
        /** 0 is a section header and 1 is a result or history row. */
        override fun getItemViewType(position: Int) = if (rows[position] is Row.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == 0) HeaderVH(inf.inflate(R.layout.item_search_header, parent, false))
            else VH(inf.inflate(R.layout.item_search, parent, false))
        }

        inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            val txt: TextView = v.findViewById(R.id.txtHeader)
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.imgThumb)
            val title: TextView = v.findViewById(R.id.txtTitle)
            val detail: TextView = v.findViewById(R.id.txtDetail)
            val kind: TextView = v.findViewById(R.id.txtKind)
            init {
                // Same position guard as the hub cards, so a click during a rebind is dropped.
                v.setOnClickListener { rows.getOrNull(bindingAdapterPosition)?.let { open(it) } }
                // A long press on a history entry removes it.
                v.setOnLongClickListener {
                    // Only history rows handle a long press; returning false leaves the event
                    // unconsumed for the others.
                    val r = rows.getOrNull(bindingAdapterPosition) as? Row.History ?: return@setOnLongClickListener false
                    Settings.removeSearch(r.q); render(); true
                }
                Focus.attach(v, 1.02f)
            }
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val r = rows[position]
            if (r is Row.Header) { (h as HeaderVH).txt.text = r.label; return }
            val vh = h as VH
            // History rows have no image (null), so Coil's fallback shows the history icon.
            // Placeholder, error and fallback all use the same icon per type.
            val (image, placeholder) = when (r) {
                is Row.Chan -> r.c.logo to R.drawable.ic_tv
                is Row.Prog -> r.c.logo to R.drawable.ic_tv
                is Row.Vod -> r.e.poster to R.drawable.ic_play
                else -> null to R.drawable.ic_history
            }
            Coil.imageLoader(vh.thumb.context).enqueue(
                ImageRequest.Builder(vh.thumb.context).data(image).target(vh.thumb)
                    .placeholder(placeholder).error(placeholder).fallback(placeholder).build()
            )
            // Type labels are hidden for history rows only.
            vh.kind.visibility = if (r is Row.History) View.GONE else View.VISIBLE
            when (r) {
                is Row.History -> { vh.title.text = r.q; vh.detail.text = "" }
                is Row.Chan -> {
                    vh.title.text = r.c.name
                    vh.detail.text = "${r.c.number} · ${r.c.group}"
                    vh.kind.text = getString(R.string.search_kind_channel)
                }
                is Row.Vod -> {
                    vh.title.text = r.e.name
                    vh.detail.text = r.e.year.orEmpty()
                    vh.kind.text = getString(if (r.e is VodEntry.M) R.string.search_kind_movie else R.string.search_kind_series)
                }
                is Row.Prog -> {
                    vh.title.text = r.p.title
                    // start and stop are turned into Dates and shown as HH:mm, followed by the
                    // channel name.
                    vh.detail.text = "${fmt.format(Date(r.p.start))} – ${fmt.format(Date(r.p.stop))} · ${r.c.name}"
                    vh.kind.text = getString(R.string.search_kind_programme)
                }
                is Row.Header -> Unit
            }
            // Detail is hidden when empty, as for history rows or films without a year.
            vh.detail.visibility = if (vh.detail.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
