/*
 * Shows a list of Channel rows in a RecyclerView, with a full or a compact layout picked from the
 * compact flag. The click, long-click and focus listeners are set once per view holder. Each one
 * looks up the channel from the holder's position at the time of the event, so it still works
 * after the row is rebound. onBindViewHolder fills a row from the channel and from shared state:
 * favorites in ChannelRepository, group locks in Settings, replay support in Catchup, and the
 * current programme in EpgRepository once it is ready.
 */
package eu.fenrilio.myplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import eu.fenrilio.myplayer.ui.Focus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChannelAdapter(
    private val onClick: (Channel) -> Unit,
    private val onLongClick: ((Channel) -> Unit)? = null,
    val epgMode: Boolean = false,   // true : panneau des chaînes du lecteur
    var compact: Boolean = false   // true : rangée resserrée (item_channel_compact)
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    /**
     * Each assignment calls notifyDataSetChanged, so every visible row is rebound and no diff is
     * computed.
     */
    var items: List<Channel> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }
    /**
     * The JvmName is needed because this function would otherwise have the same JVM signature as
     * the setter of the items property.
     */
    @JvmName("setItemList") fun setItems(list: List<Channel>) { items = list }

    /**
     * Compared with Channel.key, which is the channel URL, to set isActivated on the row that is
     * playing.
     */
    var currentKey: String? = null
    var showLogos: Boolean = true

    /** Affiche le programme en cours quand l’EPG est prêt. */
    var showNow: Boolean = true
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** Appelé quand une rangée prend le focus. */
    var onFocus: ((Int) -> Unit)? = null

    /**
     * Every row gets the same type at any moment, because the type depends only on compact and not
     * on position.
     */
    override fun getItemViewType(position: Int): Int = if (compact) TYPE_COMPACT else 0

    private val TYPE_COMPACT = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == TYPE_COMPACT) R.layout.item_channel_compact else R.layout.item_channel
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VH(v).also { holder ->
            v.setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onClick(items[it]) } }
            if (onLongClick != null) v.setOnLongClickListener {
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onLongClick.invoke(items[it]) }; true
            }
            // Grandit légèrement la rangée focalisée
            v.setOnFocusChangeListener { fv, hasFocus ->
                Focus.animate(fv, hasFocus, if (viewType == TYPE_COMPACT) 1.03f else 1.04f)
                // The callback receives the adapter position, not the channel.
                if (hasFocus) holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onFocus?.invoke(it) }
            }
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.num.text = c.number.toString()
        holder.name.text = c.name
        holder.fav.visibility = if (ChannelRepository.isFavorite(c.key)) View.VISIBLE else View.INVISIBLE
        holder.lock.visibility = if (Settings.isGroupLocked(c.group)) View.VISIBLE else View.GONE
        holder.catchup.visibility =
            if (!compact && Catchup.supports(c)) View.VISIBLE else View.GONE
        holder.itemView.isActivated = (c.key == currentKey)

        // Logos uniquement si on les affiche — évite de fetcher/décoder des centaines d’images pour rien.
        holder.logo.visibility = if (showLogos) View.VISIBLE else View.GONE
        if (showLogos) {
            Coil.imageLoader(holder.logo.context).enqueue(
                ImageRequest.Builder(holder.logo.context)
                    .data(c.logo).target(holder.logo)
                    .placeholder(R.drawable.ic_tv).error(R.drawable.ic_tv)
                    .crossfade(false).build()
            )
        }

        // When showNow is false or the EPG is not ready, an empty NowNext sends the row into the
        // else branch.
        val nn = if (showNow && EpgRepository.ready) EpgRepository.nowNext(c) else NowNext(null, null)
        val now = nn.now
        if (now != null) {
            holder.nowBox.visibility = View.VISIBLE
            holder.now.text = now.title
            holder.end.visibility = View.VISIBLE
            holder.end.text = timeFmt.format(Date(now.stop))
            holder.prog.visibility = View.VISIBLE
            holder.prog.progress = now.progressAt(System.currentTimeMillis())
        } else {
            // Pas de programme en cours : la VH compacte réserve la place du bloc « maintenant »
            // pour garder la grille alignée, la verbeuse affiche le groupe ou rien.
            val showGroup = !compact && c.group.isNotBlank() && c.group != "Sans groupe"
            // For example, a compact row becomes INVISIBLE, a full row with group "Sport" becomes
            // VISIBLE and shows "Sport", and a full row in "Sans groupe" becomes GONE.
            holder.nowBox.visibility = when {
                showGroup -> View.VISIBLE
                compact -> View.INVISIBLE
                else -> View.GONE
            }
            holder.now.text = if (showGroup) c.group else ""
            holder.end.visibility = View.GONE
            holder.prog.visibility = View.GONE
        }
    }

    /**
     * Both layouts must contain every one of these ids. A missing view makes findViewById return
     * null into a non-null property, which throws when the holder is created.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.txtNum)
        val logo: ImageView = v.findViewById(R.id.imgLogo)
        val name: TextView = v.findViewById(R.id.txtName)
        val nowBox: View = v.findViewById(R.id.nowBox)
        val now: TextView = v.findViewById(R.id.txtNow)
        val end: TextView = v.findViewById(R.id.txtEnd)
        val prog: ProgressBar = v.findViewById(R.id.progNow)
        val fav: ImageView = v.findViewById(R.id.imgFav)
        val lock: ImageView = v.findViewById(R.id.imgLock)
        val catchup: TextView = v.findViewById(R.id.txtCatchup)
    }
}
