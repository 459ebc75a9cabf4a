package com.evnevan.evnevan.modules.muxer

import android.content.DialogInterface

/**
 * Dismisses the alert dialog shown while setting up the views
 */
internal object SetUpViewsDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
