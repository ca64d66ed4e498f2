/*
 * Binds a mixed list of movie and series entries to poster cells in a RecyclerView grid and sends
 * clicks, long clicks and focus to the caller's callbacks. setItems replaces the list and then
 * runs either a DiffUtil pass or a full refresh. refresh rebinds only the favourite, resume and
 * watched badges through a payload. A full bind loads the poster and then calls prefetch, which
 * queues the next posters at the measured cell size. The cell size and the prefetch mark are
 * shared adapter state, and setItems resets the mark so a new list is warmed from its start.
 */
package eu.fenrilio.myplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.PosterView
import kotlin.math.min

/**
 * Grid adapter for movies + series.
 *
 * Perf:
 *  - stable ids (DiffUtil diff + no rebind flashes)
 *  - scroll-order poster prefetch
 */
class VodAdapter(
    private val onClick: (VodEntry) -> Unit,
    private val onLongClick: ((VodEntry) -> Unit)? = null,
    private val onFocus: ((pos: Int) -> Unit)? = null,
) : RecyclerView.Adapter<VodAdapter.VH>() {
    /**
     * With stable ids, each row is identified by its entry's key rather than its position across
     * updates.
     */
    init { setHasStableIds(true) }

    var currentList: List<VodEntry> = emptyList()
        private set

    /**
     * The id is the key's hash widened to Long, so entries with equal keys share an id.
     */
    override fun getItemId(position: Int): Long = currentList[position].key.hashCode().toLong()
    fun getItem(position: Int): VodEntry = currentList[position]

    /**
     * The DiffUtil pass runs only when diff is set and both lists are non-empty and the same
     * length. Any other case, such as 10 items replaced by 12, falls back to notifyDataSetChanged.
     * Rows match by key and count as unchanged when their entries are equal.
     */
    fun setItems(items: List<VodEntry>, diff: Boolean = false) {
        val old = currentList
        currentList = items
        // Resetting the mark to -1 makes the next bind prefetch the new list from its start
        // instead of skipping indices that were warmed for the old list.
        prefetched = -1
        if (diff && old.isNotEmpty() && items.isNotEmpty() && old.size == items.size) {
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = old.size
                override fun getNewListSize() = items.size
                override fun areItemsTheSame(a: Int, b: Int) = old[a].key == items[b].key
                override fun areContentsTheSame(a: Int, b: Int) = old[a] == items[b]
            }, false).dispatchUpdatesTo(this)
        } else {
            notifyDataSetChanged()
        }
    }
    /**
     * The Unit payload sends each row to the payload overload, which updates only the badges and
     * leaves the title and poster as they are.
     */
    fun refresh() = notifyItemRangeChanged(0, currentList.size, Unit)

    override fun getItemCount() = currentList.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: PosterView = v.findViewById(R.id.imgPoster)
        val title: TextView = v.findViewById(R.id.txtTitle)
        val meta: TextView = v.findViewById(R.id.txtMeta)
        val prog: ProgressBar = v.findViewById(R.id.progResume)
        val fav: ImageView = v.findViewById(R.id.imgFav)
        val watched: ImageView = v.findViewById(R.id.imgWatched)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        val h = VH(v)
        v.setOnClickListener {
            // The position is read at click time because the holder may now show a different row.
            // A negative value means the holder has no position, and the click is dropped.
            val pos = h.bindingAdapterPosition; if (pos >= 0) onClick(currentList[pos])
        }
        if (onLongClick != null) v.setOnLongClickListener {
            // Returning true marks the long press as consumed.
            val pos = h.bindingAdapterPosition; if (pos >= 0) onLongClick!!.invoke(currentList[pos]); true
        }
        // Every focus change goes to Focus.animate, but only gaining focus reports the position to
        // onFocus.
        v.setOnFocusChangeListener { vv, f -> Focus.animate(vv, f, 1.06f)
            if (f) { val pos = h.bindingAdapterPosition; if (pos >= 0) onFocus?.invoke(pos) }
        }
        return h
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // A non-empty payload list means a partial update such as refresh, so only the badges are
        // rebound. An empty list goes to the full bind.
        if (payloads.isNotEmpty()) bindState(holder, currentList[position])
        else super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = currentList[position]
        holder.title.text = e.name
        // A rating of zero or less is left out, so a year of 2019 with a rating of 0 shows just
        // "2019", and a null year with a rating of 0 shows an empty line.
        holder.meta.text = listOfNotNull(e.year, if (e.rating > 0f) "★ %.1f".format(e.rating) else null).joinToString(" · ")
        // When logos are off → simple themed placeholder.
        if (Settings.showLogos) {
            // The placeholder and error drawables are the same icon that is used when logos are
            // off, so a missing or failing poster looks the same as that case.
            Coil.imageLoader(holder.poster.context)
                .enqueue(ImageRequest.Builder(holder.poster.context).data(e.poster)
                    .target(holder.poster)
                    .placeholder(R.drawable.ic_tv)
                    .error(R.drawable.ic_tv)
                    .crossfade(false).build())
        } else {
            holder.poster.setImageResource(R.drawable.ic_tv)
        }
        bindState(holder, e)
        // Remember the cell size once, then prefetch upcoming posters at that size.
        if (cellW == 0 && holder.poster.width > 0) {
            cellW = holder.poster.width; cellH = holder.poster.height
        }
        if (cellW == 0) { // first bind lands before grid measurement
            // The posted block runs after layout. Its re-check means only the first posted bind
            // that sees a measured width stores the size and starts prefetching.
            holder.poster.post {
                if (cellW == 0 && holder.poster.width > 0) {
                    cellW = holder.poster.width; cellH = holder.poster.height
                    prefetch(holder.itemView, position)
                }
            }
        } else prefetch(holder.itemView, position)
    }

    private fun bindState(holder: VH, e: VodEntry) {
        holder.fav.visibility = if (CatalogRepository.isFavorite(e.key)) View.VISIBLE else View.GONE
        // A series shows the resume position of its last played episode. A null result hides the
        // progress bar.
        val pos: Resume.Pos? = when (e) {
            is VodEntry.M -> Resume.get(e.key)
            is VodEntry.S -> Resume.lastEpisode(e.key)?.let { Resume.get(it) }
        }
        holder.prog.visibility = if (pos != null) View.VISIBLE else View.GONE
        if (pos != null) holder.prog.progress = pos.percent
        // watched badge, movies only
        holder.watched.visibility =
            if (e is VodEntry.M && Resume.isWatched(e.key)) View.VISIBLE else View.GONE
    }

    // --- scroll-order thumbnail prefetch ---
    private var cellW = 0
    private var cellH = 0
    private var prefetched = -1
    var prefetchAhead = 12 // posters warmed ahead of the bound position

    /** Warm posters strictly in scroll order, from the last prefetched index up to
     *  prefetchAhead past the bound position, decoded at the cell size. */
    private fun prefetch(anchor: View, position: Int) {
        // Nothing is prefetched while logos are off or before the cell size is known.
        if (!Settings.showLogos || cellW == 0) return
        // With the default of 12, once indices up to 30 are queued, binds at 24 or below return
        // early. A bind at 25 queues indices 31 to 37.
        if (position <= prefetched - prefetchAhead / 2) return
        val ctx = anchor.context
        // Starting past the mark keeps any index from being queued twice for the same list.
        val from = maxOf(prefetched + 1, position + 1)
        // Near the end of the list the range is clipped to the last index. If from is greater than
        // to, the loop does nothing.
        val to = min(currentList.size - 1, position + prefetchAhead)
        // Entries without a poster are skipped but still count toward the mark.
        for (i in from..to) currentList[i].poster?.let {
            Coil.imageLoader(ctx).enqueue(ImageRequest.Builder(ctx).data(it)
                .size(cellW, cellH)
                .build())
        }
        // The mark only moves forward, so scrolling back never queues posters again.
        if (to > prefetched) prefetched = to
    }
}
