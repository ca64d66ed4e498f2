/*
 * Shows the parental and profile PIN dialogs, all built from the same dialog_pin layout and all
 * checked by the shared four-digit rule in isValid. ask and set talk to the portal through
 * PortalApi inside coroutines on the activity's lifecycleScope. askLocal and setLocal instead take
 * caller-supplied check functions and return right away. Every dialog attaches its positive-button
 * handler only after show(), so bad input leaves the dialog open with an error on the field at
 * fault. Dismissal happens only on success, just before the caller's callback runs.
 */
package eu.fenrilio.myplayer

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import eu.fenrilio.myplayer.ui.Keyboard

import kotlinx.coroutines.launch

/**
 * Diálogos de PIN parental, para pedirlo y para crear/cambiar PIN con confirmación.
 *
 * - [ask]: pide el PIN y lo VERIFICA contra el portal (valida antes de continuar en la capa
 *   superior). Reporta errores visibles.
 * - [set]: crea el PIN (si no hay) o lo cambia (pide el actual, valida la nueva con
 *   confirmación y avisa si falla el cambio).
 */
object PinDialogs {

    /**
     * A PIN must be exactly four characters and each one a digit, so "0042" passes while "123" and
     * "12a4" fail; Char.isDigit also accepts non-ASCII Unicode digits.
     */
    fun isValid(pin: String): Boolean = pin.length == 4 && pin.all { it.isDigit() }

    /** Pide el PIN y lo verifica contra el portal; llama [onOk] con el PIN si es correcto. */
    fun ask(
        activity: AppCompatActivity,
        api: PortalApi,
        mac: String,
        key: String,
        title: String,
        onOk: (String) -> Unit,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_pin, null)
        val editPin = view.findViewById<EditText>(R.id.editPin)
        // Only the PIN field and the message are set here; the old-PIN and confirm fields of the
        // shared layout are left as the layout defines them.
        view.findViewById<TextView>(R.id.txtPinMsg).text = activity.getString(R.string.pin_enter_msg)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(R.string.ok, null)   // listener abajo → no se cierra al fallar
            .setNegativeButton(R.string.cancel, null)
            .create()

        Keyboard.hideOnDismiss(dialog)
        Keyboard.manageAll(view) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        editPin.requestFocus()

        // getButton only returns the real button once the dialog is shown, which is why this runs
        // after show(); this handler replaces the default one, so the dialog stays open until
        // dismiss() is called.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Surrounding spaces are dropped, so " 1234 " is checked and sent as "1234".
            val pin = editPin.text.toString().trim()
            if (!isValid(pin)) {
                editPin.error = activity.getString(R.string.pin_format_error)
                return@setOnClickListener
            }
            // Disabling the button stops a second tap from starting another verification while one
            // is still pending.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            // lifecycleScope runs on the main thread and is cancelled when the activity is
            // destroyed, so the UI changes below can run directly after the suspending call.
            activity.lifecycleScope.launch {
                try {
                    // The dialog is dismissed before onOk runs; a wrong PIN keeps it open, sets an
                    // error and clears the field for another try.
                    if (api.verifyPin(mac, key, pin)) {
                        dialog.dismiss()
                        onOk(pin)
                    } else {
                        editPin.error = activity.getString(R.string.pin_wrong)
                        editPin.setText("")
                    }
                } catch (e: Exception) {
                    // When the exception has no message, its class name is shown instead.
                    Toast.makeText(activity,
                        activity.getString(R.string.status_error, e.message ?: e.javaClass.simpleName),
                        Toast.LENGTH_LONG).show()
                } finally {
                    // The button is re-enabled only if the dialog is still open; after a
                    // successful dismiss there is nothing to restore.
                    if (dialog.isShowing) dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                }
            }
        }
    }

    /**
     * Crea (si [hasPin]=false) o cambia (pide el PIN actual) el PIN parental, validando la
     * nueva con confirmación y avisando si falla el cambio.
     */
    fun set(
        activity: AppCompatActivity,
        api: PortalApi,
        mac: String,
        key: String,
        hasPin: Boolean,
        onDone: () -> Unit,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_pin, null)
        val editOld = view.findViewById<EditText>(R.id.editOldPin)
        val editPin = view.findViewById<EditText>(R.id.editPin)
        val editConfirm = view.findViewById<EditText>(R.id.editConfirmPin)
        // When hasPin is true the dialog asks for the current PIN plus the new one twice;
        // otherwise it asks only for the new PIN and its confirmation.
        view.findViewById<TextView>(R.id.txtPinMsg).text =
            activity.getString(if (hasPin) R.string.pin_change_msg else R.string.pin_create_msg)
        // When creating a PIN the old-PIN field is GONE, so it takes no space and its empty text
        // is never checked.
        editOld.visibility = if (hasPin) View.VISIBLE else View.GONE
        editConfirm.visibility = View.VISIBLE
        editPin.hint = activity.getString(R.string.pin_hint_new)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (hasPin) R.string.pin_change_title else R.string.pin_create_title)
            .setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        Keyboard.hideOnDismiss(dialog)
        Keyboard.manageAll(view) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        (if (hasPin) editOld else editPin).requestFocus()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val old = editOld.text.toString().trim()
            val pin = editPin.text.toString().trim()
            val confirm = editConfirm.text.toString().trim()
            // The checks run in order and stop at the first failure. For example, with hasPin
            // false, "1234" and a confirmation of "1243", the format check passes and the mismatch
            // error lands on the confirm field.
            when {
                hasPin && !isValid(old) -> editOld.error = activity.getString(R.string.pin_format_error)
                !isValid(pin) -> editPin.error = activity.getString(R.string.pin_format_error)
                pin != confirm -> editConfirm.error = activity.getString(R.string.pin_mismatch)
                else -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    activity.lifecycleScope.launch {
                        try {
                            // The current PIN is sent only when changing; creation passes null.
                            api.setPin(mac, key, pin, if (hasPin) old else null)
                            dialog.dismiss()
                            Toast.makeText(activity,
                                if (hasPin) R.string.pin_changed else R.string.pin_created,
                                Toast.LENGTH_SHORT).show()
                            onDone()
                        } catch (e: ApiException) {
                            // The server's 403 is treated as a rejected current PIN, so the error
                            // goes on the old-PIN field and that field is cleared. This
                            // ApiException clause sits before the general Exception clause so that
                            // it is the one chosen.
                            if (e.code == 403) {
                                editOld.error = activity.getString(R.string.pin_wrong)
                                editOld.setText("")
                            } else {
                                // Any other API error is shown with the exception's own message in
                                // a long toast.
                                Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(activity,
                                activity.getString(R.string.status_error, e.message ?: e.javaClass.simpleName),
                                Toast.LENGTH_LONG).show()
                        } finally {
                            // This runs after success as well as failure; once dismissed, the
                            // button stays as it is.
                            if (dialog.isShowing) dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        }
                    }
                }
            }
        }
    }

    // ---------- PIN LOCAL (perfiles de la app; sin portal ni red) ----------

    /**
     * PIN local de un perfil. [check] valida el PIN contra el guardado (síncrono, local).
     * Llama [onOk] si acierta, ya cerrado el diálogo.
     */
    fun askLocal(activity: AppCompatActivity, title: String, check: (String) -> Boolean, onOk: () -> Unit) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_pin, null)
        val editPin = view.findViewById<EditText>(R.id.editPin)
        view.findViewById<TextView>(R.id.txtPinMsg).text = activity.getString(R.string.profile_pin_enter)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(title).setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        Keyboard.hideOnDismiss(dialog)
        Keyboard.manageAll(view) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        editPin.requestFocus()

        // The check is synchronous and local, so no coroutine is started and the button is never
        // disabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pin = editPin.text.toString().trim()
            if (!isValid(pin)) {
                editPin.error = activity.getString(R.string.pin_format_error)
            } else if (check(pin)) {
                // Dismissing first means onOk runs with the dialog already closed.
                dialog.dismiss(); onOk()
            } else {
                editPin.error = activity.getString(R.string.pin_wrong)
                editPin.setText("")
            }
        }
    }

    /**
     * Crea (checkOld=null) o cambia (checkOld valida el actual) el PIN local. Valida la
     * nueva con confirmación y llama [onDone] con el PIN ya validado.
     */
    fun setLocal(
        activity: AppCompatActivity,
        title: String,
        checkOld: ((String) -> Boolean)?,
        onDone: (String) -> Unit,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_pin, null)
        val editOld = view.findViewById<EditText>(R.id.editOldPin)
        val editPin = view.findViewById<EditText>(R.id.editPin)
        val editConfirm = view.findViewById<EditText>(R.id.editConfirmPin)
        // Whether a profile already has a PIN is taken only from whether a checker was passed in.
        val hasPin = checkOld != null
        view.findViewById<TextView>(R.id.txtPinMsg).text =
            activity.getString(if (hasPin) R.string.pin_change_msg else R.string.profile_pin_create_msg)
        editOld.visibility = if (hasPin) View.VISIBLE else View.GONE
        editConfirm.visibility = View.VISIBLE
        editPin.hint = activity.getString(R.string.pin_hint_new)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(title).setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        Keyboard.hideOnDismiss(dialog)
        Keyboard.manageAll(view) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        (if (hasPin) editOld else editPin).requestFocus()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val old = editOld.text.toString().trim()
            val pin = editPin.text.toString().trim()
            val confirm = editConfirm.text.toString().trim()
            when {
                // The current PIN goes straight to checkOld with no format check. Because of the
                // short-circuit &&, checkOld is never called when creating, and the !! holds
                // because hasPin is true only when checkOld is non-null.
                hasPin && !checkOld!!(old) -> { editOld.error = activity.getString(R.string.pin_wrong); editOld.setText("") }
                !isValid(pin) -> editPin.error = activity.getString(R.string.pin_format_error)
                pin != confirm -> editConfirm.error = activity.getString(R.string.pin_mismatch)
                else -> { dialog.dismiss(); onDone(pin) }
            }
        }
    }
}
