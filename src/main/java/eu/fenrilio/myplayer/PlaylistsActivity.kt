/*
 * Shows the device's playlists, fetched from the portal, and lets the user add, edit, test,
 * reorder, lock, unlock and delete them, with PIN dialogs in front of locked entries. onCreate
 * wires the views and calls refresh, which stores the synced playlists, hasPin, maxPlaylists and
 * device key and then redraws. Each successful server change goes through afterChange: it resyncs,
 * then reloads channels through ChannelRepository and redraws the list so that each row shows its
 * load report. The key field is refreshed on every successful sync and passed to every PortalApi
 * call, and the adapter reads the playlists field by position.
 */
package eu.fenrilio.myplayer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.fenrilio.myplayer.ui.Keyboard
import kotlinx.coroutines.launch

/**
 * Gestion des listes de l'appareil : ajout / édition / suppression (code demandé pour une
 * liste verrouillée), verrouillage, réordonnancement, test de la liste avant d'enregistrer.
 *
 * Après chaque modification on re-synchronise les listes et on recharge les chaînes en
 * arrière-plan.
 */
class PlaylistsActivity : BaseActivity() {

    private lateinit var api: PortalApi
    private lateinit var mac: String
    /**
     * Starts as the saved key (empty if none) and is replaced by sync.deviceKey on each successful
     * refresh.
     */
    private var key: String = ""

    private var playlists: List<Playlist> = emptyList()
    private var hasPin = false
    /**
     * Default limit, used only until the first sync supplies the server's value.
     */
    private var maxPlaylists = 10

    private lateinit var txtCount: TextView
    private lateinit var txtInfo: TextView
    private lateinit var txtPinState: TextView
    private lateinit var btnAdd: Button
    private lateinit var btnPin: Button
    private lateinit var list: RecyclerView

    /**
     * Reads the playlists field directly, so it must be notified whenever that field is replaced.
     */
    private val adapter = PlaylistAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        // Initialised before the adapter calls reportFor and before afterChange calls load.
        ChannelRepository.init(this)

        api = PortalApi(this)
        mac = DeviceId.mac(this)
        key = DeviceId.savedKey(this).orEmpty()

        txtCount = findViewById(R.id.txtCount)
        txtInfo = findViewById(R.id.txtInfo)
        txtPinState = findViewById(R.id.txtPinState)
        btnAdd = findViewById(R.id.btnAdd)
        btnPin = findViewById(R.id.btnPin)
        list = findViewById(R.id.listPlaylists)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        btnAdd.setOnClickListener { showEditDialog(null, null) }
        btnPin.setOnClickListener {
            // The current hasPin is passed in, and the callback marks a PIN as existing and
            // updates the PIN label and button.
            PinDialogs.set(this, api, mac, key, hasPin) {
                hasPin = true
                renderPinState()
            }
        }
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        // Gives the add button the initial focus, then loads the list from the server.
        btnAdd.requestFocus()
        refresh()
    }

    // ── Synchronisation ---------------------------------------------------

    /** Recharge la liste depuis le navigateur. [then] s'exécute si la connexion a réussi. */
    private fun refresh(then: (() -> Unit)? = null) {
        // Runs on lifecycleScope, so the sync is cancelled if the activity is destroyed. The key
        // is stored before the canPlay check, so it is updated even when the screen closes.
        lifecycleScope.launch {
            try {
                val sync = api.sync(mac)
                key = sync.deviceKey
                if (!sync.canPlay) {
                    val msg = sync.message ?: getString(R.string.blocked_expired_title)
                    Toast.makeText(this@PlaylistsActivity, msg, Toast.LENGTH_LONG).show()
                    finish()
                    // Leaving here skips render and the then callback, so a blocked device never
                    // reaches afterChange's channel reload.
                    return@launch
                }
                playlists = sync.playlists
                hasPin = sync.hasPin
                maxPlaylists = sync.maxPlaylists
                render()
                then?.invoke()
            } catch (e: Exception) {
                // On failure the previous playlists, PIN state and limit are kept, and then is not
                // run.
                txtInfo.text = getString(R.string.status_error, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun render() {
        // For example, 3 playlists with a limit of 10 fill playlists_count with 3 and 10.
        txtCount.text = getString(R.string.playlists_count, playlists.size, maxPlaylists)
        txtInfo.text = getString(
            if (playlists.isEmpty()) R.string.no_playlists_tv else R.string.playlists_ready
        )
        // At the limit the add button is disabled: with 10 of 10 it is off, and with 9 it is on.
        btnAdd.isEnabled = playlists.size < maxPlaylists
        // The whole list may have changed order, size or content, so every row is redrawn.
        adapter.notifyDataSetChanged()
        renderPinState()
    }

    private fun renderPinState() {
        txtPinState.text = getString(if (hasPin) R.string.pin_state_set else R.string.pin_state_unset)
        btnPin.setText(if (hasPin) R.string.pl_pin_change else R.string.pl_pin_button)
    }

    /** Après une modification : re-synchronise et recharge les chaînes en arrière-plan. */
    private fun afterChange(message: String) {
        // The channel reload runs only in refresh's success callback, so it uses the freshly
        // synced playlists and not the pre-change ones.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        refresh {
            txtInfo.text = getString(R.string.refreshing)
            lifecycleScope.launch {
                // Any exception from the load counts as a failure, so the status line shows
                // channels_update_failed instead of crashing the coroutine.
                val ok = try {
                    ChannelRepository.load(playlists, true)
                } catch (e: Exception) {
                    false
                }
                txtInfo.text = if (ok) getString(R.string.channels_updated, ChannelRepository.channels.size)
                else getString(R.string.channels_update_failed)
                // Redraws the rows so that the per-playlist reports produced by the load appear.
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun showError(e: Exception) {
        // An ApiException without a message falls back to its HTTP code, for example "HTTP 403".
        // Other exceptions use the message, or else the class name.
        val msg = if (e is ApiException) e.message ?: "HTTP ${e.code}"
        else getString(R.string.status_error, e.message ?: e.javaClass.simpleName)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    // ── Actions sur une playlist -----------------------------------------

    private fun showActions(p: Playlist) {
        // Builds two parallel lists, labels and actions, so the index chosen in the dialog runs
        // actions[which]. Both lists must grow together. For the first of three unlocked playlists
        // the options are edit, down, lock and delete, and picking index 1 runs move(p, 1).
        val i = playlists.indexOf(p)
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        options += getString(R.string.pl_action_edit)
        actions += { editPlaylist(p) }
        // Up is offered only when the playlist is not first, and down only when it is not last.
        if (i > 0) { options += getString(R.string.pl_action_up); actions += { move(p, -1) } }
        if (i < playlists.size - 1) { options += getString(R.string.pl_action_down); actions += { move(p, 1) } }
        if (p.locked) {
            options += getString(R.string.pl_action_unlock); actions += { setLocked(p, false) }
        } else {
            options += getString(R.string.pl_action_lock); actions += { setLocked(p, true) }
        }
        options += getString(R.string.pl_action_delete); actions += { deletePlaylist(p) }

        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setItems(options.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun editPlaylist(p: Playlist) {
        // A locked playlist is edited only after a PIN is entered. That PIN is forwarded to
        // showEditDialog and then to updatePlaylist.
        if (p.locked) {
            PinDialogs.ask(
                this, api, mac, key,
                getString(R.string.pin_required_title)
            ) { pin -> showEditDialog(p, pin) }
        } else {
            showEditDialog(p, null)
        }
    }

    private fun move(p: Playlist, delta: Int) {
        // Swaps the ids in a copy of the current order and sends the full order to the server.
        // Order [a, b, c] with p = b and delta -1 gives i = 1, j = 0 and [b, a, c]. The local
        // playlists change only after afterChange's resync.
        val order = playlists.map { it.id }.toMutableList()
        val i = order.indexOf(p.id)
        val j = i + delta
        // Guards against a playlist missing from the list and against moving past either end.
        if (i < 0 || j < 0 || j >= order.size) return
        // order[j] is read first, and also() then writes the old order[i] into slot j before
        // order[i] receives the read value.
        order[i] = order[j].also { order[j] = order[i] }
        lifecycleScope.launch {
            try {
                api.reorderPlaylists(mac, key, order)
                afterChange(getString(R.string.pl_reordered))
            } catch (e: Exception) {
                showError(e)
            }
        }
    }

    private fun setLocked(p: Playlist, locked: Boolean) {
        // Copies every current field, so the update changes only the locked flag.
        val draft = draftOf(p).copy(locked = locked)
        if (locked) {
            // The callback calls setLocked again with hasPin now true, so the second pass takes
            // the update branch below.
            if (!hasPin) { // sans code, pas de verrou : on le définit d'abord
                PinDialogs.set(this, api, mac, key, false) {
                    hasPin = true
                    renderPinState()
                    setLocked(p, true)
                }
                return
            }
            lifecycleScope.launch {
                try {
                    // Locking sends no PIN, whereas unlocking below passes the PIN the user typed.
                    api.updatePlaylist(mac, key, p.id, draft)
                    afterChange(getString(R.string.pl_locked_done))
                } catch (e: Exception) {
                    showError(e)
                }
            }
        } else { // déverrouiller exige le code
            PinDialogs.ask(this, api, mac, key, getString(R.string.pin_required_title)) { pin ->
                lifecycleScope.launch {
                    try {
                        api.updatePlaylist(mac, key, p.id, draft, pin)
                        afterChange(getString(R.string.pl_unlocked_done))
                    } catch (e: Exception) {
                        showError(e)
                    }
                }
            }
        }
    }

    private fun deletePlaylist(p: Playlist) {
        // Shared by both confirmation paths. The PIN is null for an unlocked playlist.
        fun doDelete(pin: String?) {
            lifecycleScope.launch {
                try {
                    api.deletePlaylist(mac, key, p.id, pin)
                    afterChange(getString(R.string.pl_deleted))
                } catch (e: Exception) {
                    showError(e)
                }
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.pl_delete_title)
            .setMessage(getString(R.string.pl_delete_msg, p.name))
            .setPositiveButton(R.string.pl_action_delete) { _, _ ->
                if (p.locked) {
                    PinDialogs.ask(this, api, mac, key, getString(R.string.pin_required_title)) { pin ->
                        doDelete(pin)
                    }
                } else {
                    doDelete(null)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Rebuilds an editable draft carrying every field of the stored playlist unchanged.
     */
    private fun draftOf(p: Playlist) = PlaylistDraft(
        type = p.type,
        name = p.name,
        url = p.url,
        epgUrl = p.epgUrl,
        host = p.host,
        username = p.username,
        password = p.password,
        locked = p.locked,
    )

    // ── Dialogue d'ajout / d'édition -------------------------------------

    /** [pin] : code déverrouillé pour enregistrer une liste verrouillée (null sinon). */
    private fun showEditDialog(existing: Playlist?, pin: String?) {
        val v = layoutInflater.inflate(R.layout.dialog_playlist_edit, null)
        val rbM3u = v.findViewById<RadioButton>(R.id.rbM3u)
        val rbXtream = v.findViewById<RadioButton>(R.id.rbXtream)
        val groupM3u = v.findViewById<View>(R.id.groupM3u)
        val groupXtream = v.findViewById<View>(R.id.groupXtream)
        val editName = v.findViewById<EditText>(R.id.editName)
        val editUrl = v.findViewById<EditText>(R.id.editUrl)
        val editEpg = v.findViewById<EditText>(R.id.editEpg)
        val editHost = v.findViewById<EditText>(R.id.editHost)
        val editUsername = v.findViewById<EditText>(R.id.editUsername)
        val editPassword = v.findViewById<EditText>(R.id.editPassword)
        val checkLocked = v.findViewById<CheckBox>(R.id.checkLocked)
        val txtResult = v.findViewById<TextView>(R.id.txtResult)

        // Shows the M3U fields or the Xtream fields, according to the checked type.
        fun toggleGroups() {
            val xtream = rbXtream.isChecked
            groupM3u.visibility = if (xtream) View.GONE else View.VISIBLE
            groupXtream.visibility = if (xtream) View.VISIBLE else View.GONE
        }
        rbM3u.setOnCheckedChangeListener { _, _ -> toggleGroups() }
        rbXtream.setOnCheckedChangeListener { _, _ -> toggleGroups() }

        // Pré-remplissage en mode édition.
        if (existing != null) {
            (if (existing.isXtream) rbXtream else rbM3u).isChecked = true
            editName.setText(existing.name)
            editUrl.setText(existing.url.orEmpty())
            editEpg.setText(existing.epgUrl.orEmpty())
            editHost.setText(existing.host.orEmpty())
            editUsername.setText(existing.username.orEmpty())
            editPassword.setText(existing.password.orEmpty())
            checkLocked.isChecked = existing.locked
        }
        // Called once after pre-filling, so the visible group matches the initial radio state even
        // when no listener fired.
        toggleGroups()

        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) R.string.pl_add else R.string.pl_edit_title)
            .setView(v)
            .setPositiveButton(R.string.save, null) // géré à la main pour ne pas fermer en erreur
            .setNeutralButton(R.string.pl_test, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        Keyboard.hideOnDismiss(dialog)
        // The callback given to Keyboard.manageAll moves focus to the save button.
        Keyboard.manageAll(v) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        editName.requestFocus()

        // getButton is called only after dialog.show(), so these button lookups come after it.
        // Setting their listeners here replaces the default close-on-click behaviour.
        val btnSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnTest = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)

        /** Lit et valide le formulaire — null (avec un message) si quelque chose cloche. */
        fun readForm(): PlaylistDraft? {
            val xtream = rbXtream.isChecked
            val name = editName.text.toString().trim().ifBlank { getString(R.string.pl_default_name) }
            val epg = editEpg.text.toString().trim().ifBlank { null }
            if (epg != null && !epg.startsWith("http://") && !epg.startsWith("https://")) {
                showResult(txtResult, getString(R.string.pl_err_epg), false); return null
            }
            return if (xtream) {
                val host = editHost.text.toString().trim().trimEnd('/')
                val username = editUsername.text.toString().trim()
                val password = editPassword.text.toString().trim()
                when {
                    !host.startsWith("http://") && !host.startsWith("https://") -> {
                        showResult(txtResult, getString(R.string.pl_err_host), false); null
                    }
                    username.isBlank() || password.isBlank() -> {
                        showResult(txtResult, getString(R.string.pl_err_credentials), false); null
                    }
                    else -> PlaylistDraft(
                        "xtream", name, null, epg,
                        host, username, password,
                        checkLocked.isChecked,
                    )
                }
            } else {
                val url = editUrl.text.toString().trim()
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    showResult(txtResult, getString(R.string.pl_err_url), false); null
                } else {
                    PlaylistDraft(
                        "m3u", name, url, epg,
                        null, null, null,
                        checkLocked.isChecked,
                    )
                }
            }
        }

        fun save() {
            // An invalid form leaves the dialog open with its message shown in txtResult.
            val draft = readForm() ?: return
            // Asking to lock while no PIN exists first opens PIN creation. On success, save runs
            // again and re-reads the form.
            if (draft.locked && !hasPin) {
                PinDialogs.set(this, api, mac, key, false) {
                    hasPin = true
                    renderPinState()
                    save()
                }
                return
            }
            // Both buttons stay disabled while the request runs, so a second save or test cannot
            // overlap it.
            btnSave.isEnabled = false
            btnTest.isEnabled = false
            showResult(txtResult, getString(R.string.saving), null)
            lifecycleScope.launch {
                try {
                    if (existing == null) api.createPlaylist(mac, key, draft)
                    else api.updatePlaylist(mac, key, existing.id, draft, pin)
                    // The dialog is closed only after the server accepts the change, and
                    // afterChange then resyncs the list.
                    dialog.dismiss()
                    afterChange(getString(if (existing == null) R.string.pl_added else R.string.pl_updated))
                } catch (e: Exception) {
                    // Same message rules as showError, but shown inside the dialog, and both
                    // buttons are re-enabled so the user can correct and retry.
                    val msg = if (e is ApiException) e.message ?: "HTTP ${e.code}"
                    else getString(R.string.status_error, e.message ?: e.javaClass.simpleName)
                    showResult(txtResult, msg, false)
                    btnSave.isEnabled = true
                    btnTest.isEnabled = true
                }
            }
        }

        btnTest.setOnClickListener {
            // Uses the same validation as save, but only tests the draft. Nothing is stored.
            val draft = readForm() ?: return@setOnClickListener
            btnTest.isEnabled = false
            btnSave.isEnabled = false
            showResult(txtResult, getString(R.string.pl_testing), null)
            lifecycleScope.launch {
                val r = PlaylistTester.test(draft)
                showResult(
                    txtResult,
                    if (r.ok) getString(R.string.pl_test_ok, r.message)
                    else getString(R.string.pl_test_ko, r.message),
                    r.ok,
                )
                btnTest.isEnabled = true
                btnSave.isEnabled = true
            }
        }

        btnSave.setOnClickListener { save() }
        // le bouton « Annuler » ferme la boîte par défaut (BUTTON_NEGATIVE)
    }

    /**
     * ok is tri-state: true uses the ok colour, false uses the bad colour, and null uses the muted
     * colour for in-progress messages such as saving or testing.
     */
    private fun showResult(txt: TextView, msg: String, ok: Boolean?) {
        txt.visibility = View.VISIBLE
        txt.text = msg
        txt.setTextColor(getColor(
            when (ok) { true -> R.color.ok; false -> R.color.bad; null -> R.color.text_muted }
        ))
    }

    // ── Liste ------------------------------------------------------------

    private inner class PlaylistAdapter : RecyclerView.Adapter<PlaylistAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val pos: TextView = v.findViewById(R.id.txtPos)
            val name: TextView = v.findViewById(R.id.txtName)
            val source: TextView = v.findViewById(R.id.txtSource)
            val type: TextView = v.findViewById(R.id.txtType)
            val locked: TextView = v.findViewById(R.id.txtLocked)
            val status: TextView = v.findViewById(R.id.txtStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
            val holder = VH(v)
            // The listener is attached once per holder and looks up the position at click time. A
            // negative value means the holder is no longer bound to an item, so the click is
            // ignored.
            v.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                if (pos >= 0) showActions(playlists[pos])
            }
            return holder
        }

        override fun getItemCount() = playlists.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val p = playlists[position]
            // Shows a one-based rank, so the first item shows 1.
            h.pos.text = (position + 1).toString()
            h.name.text = p.name
            h.source.text = p.source
            h.type.text = getString(if (p.isXtream) R.string.pl_type_xtream else R.string.pl_type_m3u)
            h.locked.visibility = if (p.locked) View.VISIBLE else View.GONE
            // état de chargement des chaînes de cette liste (rapports de ChannelRepository)
            val rep = ChannelRepository.reportFor(p.id)
            h.status.visibility = if (rep != null) View.VISIBLE else View.GONE
            if (rep != null) {
                // A successful report shows a tick and its channel count. A failed one shows a
                // cross and its error, and when rep.kept is set it appends playlist_error_kept
                // with the count.
                h.status.text = if (rep.ok) "✓ ${getString(R.string.channels_count, rep.channelCount)}"
                else "✗ ${rep.error.orEmpty()}" +
                    if (rep.kept) " · ${getString(R.string.playlist_error_kept, rep.channelCount)}" else ""
                h.status.setTextColor(getColor(if (rep.ok) R.color.ok else R.color.bad))
            }
        }
    }
}
