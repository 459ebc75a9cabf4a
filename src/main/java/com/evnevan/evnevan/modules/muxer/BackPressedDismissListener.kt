package com.evnevan.evnevan.modules.muxer

import android.content.DialogInterface

/**
 * Listen for back pressed alert dialog
 */
internal object BackPressedDismissListener : DialogInterface.OnClickListener {
    /**
     * Only closes the dialog. The pressed button (which) is ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
