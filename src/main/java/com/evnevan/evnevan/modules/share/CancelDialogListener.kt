/*
 * Stateless dialog button handler that just dismisses the dialog.
 */
package com.evnevan.evnevan.modules.share

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
