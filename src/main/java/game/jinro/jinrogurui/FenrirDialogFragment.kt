/*
 * Builds an alert dialog from the fragment's arguments: title, message and positive, negative and
 * neutral button labels. Only the positive button gets a listener; the other two just close the
 * dialog. The dismiss listener runs after the fragment's own dismissal handling and gets the same
 * dialog.
 */
package game.jinro.jinrogurui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class FenrirDialogFragment : DialogFragment() {
    private var onPositiveListener: DialogInterface.OnClickListener? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Takes effect only if set before onCreateDialog builds the dialog. The field is not kept in
     * arguments or saved state, so a re-created fragment has no listener.
     */
    fun setOnPositiveListener(listener: DialogInterface.OnClickListener) {
        onPositiveListener = listener
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        onDismissListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // a label that isn't given leaves its button out, as a title or message that isn't given
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString("title"))
            .setMessage(arguments?.getString("message"))
            .setPositiveButton(arguments?.getString("positiveButtonLabel"), onPositiveListener)
            .setNegativeButton(arguments?.getString("negativeButtonLabel"), null)
            .setNeutralButton(arguments?.getString("neutralButtonLabel"), null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }
}
