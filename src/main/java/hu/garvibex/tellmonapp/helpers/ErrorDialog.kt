/*
 * Builds an AlertDialog with a title and message, and adds OK and Cancel buttons only for the
 * listeners that are given. Showing the dialog is left to the caller.
 */
package hu.garvibex.tellmonapp.helpers

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object ErrorDialog {
    /**
     * Builds an error dialog with a button for each listener given; the caller shows it.
     */
    fun showDialog(
        context: Context,
        title: String,
        message: String,
        positiveListener: DialogInterface.OnClickListener?,
        negativeListener: DialogInterface.OnClickListener?
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
        // A null listener leaves its button out, so a dialog given neither listener has no
        // buttons.
        positiveListener?.let { builder.setPositiveButton(android.R.string.ok, it) }
        negativeListener?.let { builder.setNegativeButton(android.R.string.cancel, it) }
        return builder.create()
    }
}
