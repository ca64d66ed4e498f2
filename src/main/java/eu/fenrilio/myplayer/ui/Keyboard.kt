package eu.fenrilio.myplayer.ui

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Single place for hiding the on-screen keyboard.
 */
object Keyboard {

    fun hide(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hides the keyboard when the field loses focus, and on an action key
     * (done, go, search or Enter) hides it and runs [onAction].
     */
    fun manage(edit: EditText, onAction: (() -> Unit)? = null) {
        edit.setOnFocusChangeListener { v, focused -> if (!focused) hide(v) }
        edit.setOnEditorActionListener { v, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            val done = actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEARCH || enter
            // "Next" hides the keyboard but leaves the event unhandled.
            when {
                done -> { hide(v); onAction?.invoke(); true }
                actionId == EditorInfo.IME_ACTION_NEXT -> { hide(v); false }
                else -> false
            }
        }
    }

    /** Applies [manage] to every EditText under [root]. */
    fun manageAll(root: View, onAction: (() -> Unit)? = null) {
        if (root is EditText) { manage(root, onAction); return }
        if (root is ViewGroup) repeat(root.childCount) { manageAll(root.getChildAt(it), onAction) }
    }

    /** Hides the keyboard when [dialog] is dismissed. */
    fun hideOnDismiss(dialog: Dialog) {
        dialog.setOnDismissListener { dialog.window?.decorView?.let { hide(it) } }
    }
}
