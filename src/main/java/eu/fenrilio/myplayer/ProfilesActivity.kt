/*
 * Shows the profiles in a horizontal list and opens the chosen one. Picking a profile selects it,
 * stores or clears the auto-open profile according to the toggle, then starts either the hub or
 * the channels screen and finishes this one. The shared `profiles` field is reloaded in `onResume`
 * and read by the adapter for the count, binding and clicks. This means edits made in the settings
 * screen appear when the user comes back. Opening profile management first passes through the
 * parental-code check.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus

/** Écran de sélection du profil. "Mémoriser" choisit le profil
 *  ouvert automatiquement au lancement. */
class ProfilesActivity : BaseActivity() {

    companion object {
        /** Extra : auto-lancement de la lecture, transmis à ChannelsActivity. */
        const val EXTRA_AUTOPLAY = "autoplay"
    }

    private lateinit var list: RecyclerView
    private lateinit var chkAlways: TextView
    private var always = false
    private var profiles = listOf<Profiles.Profile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles)
        Profiles.init(this)
        list = findViewById(R.id.listProfiles)
        chkAlways = findViewById(R.id.chkAlways)

        list.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        list.adapter = Adapter()

        // The toggle starts checked only when an auto-open profile is stored. An `autoId` of 0
        // means none, which matches what `pick` writes when the toggle is off.
        always = Profiles.autoId != 0
        renderAlways()
        chkAlways.setOnClickListener { always = !always; renderAlways() }
        Focus.attach(chkAlways, 1.04f)

        findViewById<View>(R.id.btnManage).apply {
            setOnClickListener {
                // Code parental requis avant d'ouvrir la gestion des profils.
                Profiles.requireParent(this@ProfilesActivity) {
                    startActivity(Intent(this@ProfilesActivity, SettingsActivity::class.java)
                        .putExtra("section", "profiles"))
                }
            }
            Focus.attach(this, 1.04f)
        }
    }

    override fun onResume() {
        super.onResume()
        profiles = Profiles.all()
        list.adapter?.notifyDataSetChanged()
        // Le focus / d-pad démarre sur le profil sélectionné (le 1er à défaut),
        // pas sur le premier de la liste. Un post assure que la vue est déjà bindée.
        val cur = profiles.indexOfFirst { it.id == Profiles.currentId }.coerceAtLeast(0)
        list.post {
            (list.findViewHolderForAdapterPosition(cur)?.itemView ?: list.getChildAt(0))?.requestFocus()
        }
    }

    private fun renderAlways() {
        // The toggle state is shown only through opacity and tint colour, with no checked state on
        // the view.
        chkAlways.alpha = if (always) 1f else 0.6f
        chkAlways.compoundDrawableTintList = ColorStateList.valueOf(
            AppToast.themeColor(this, if (always) R.attr.mpSuccess else R.attr.mpText3))
    }

    private fun pick(p: Profiles.Profile) {
        Profiles.select(this, p.id)
        // The stored auto-open profile follows the toggle at the moment of picking. Picking with
        // the toggle off clears any profile remembered earlier.
        Profiles.autoId = if (always) p.id else 0
        // Autoplay is passed on only if the launching intent asked for it and it has not been used
        // yet in this process. The flag is set on every pick, so later picks in the same process
        // never autoplay.
        val auto = intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && !ProcessState.autoplayDone
        ProcessState.autoplayDone = true   // consommé une seule fois par processus
        // In "hub" mode the autoplay request is dropped entirely.
        val i = if (Settings.startMode == "hub") Intent(this, HubActivity::class.java)
                else Intent(this, ChannelsActivity::class.java).putExtra("autoplay", auto)
        // `CLEAR_TOP` with `SINGLE_TOP` reuses an instance of the target already in the task
        // instead of stacking a new one. `finish` then removes this screen.
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        override fun getItemCount() = profiles.size

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val p = profiles[position]
            // The modulo wraps stored avatar and colour indexes into the arrays. Example: avatar 7
            // with 5 avatars shows avatar 2.
            h.avatar.setImageResource(Profiles.AVATARS[p.avatar % Profiles.AVATARS.size])
            h.avatar.backgroundTintList = ColorStateList.valueOf(
                Profiles.COLORS[p.color % Profiles.COLORS.size])
            h.name.text = p.name
            // `INVISIBLE` keeps the badge's space, so the item layout stays the same for every
            // profile.
            h.kid.visibility = if (p.kid) View.VISIBLE else View.INVISIBLE
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: ImageView = v.findViewById(R.id.imgAvatar)
            val name: TextView = v.findViewById(R.id.txtName)
            val kid: TextView = v.findViewById(R.id.txtKid)
            init {
                // During list changes `bindingAdapterPosition` can be `NO_POSITION`. `getOrNull`
                // then returns null, and the click is ignored.
                v.setOnClickListener { profiles.getOrNull(bindingAdapterPosition)?.let { pick(it) } }
                Focus.attach(v, 1.06f)
            }
        }
    }
}
