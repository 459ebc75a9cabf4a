package com.evnevan.evnevan.common.utils.image

import android.content.ContentResolver
import android.content.Intent
import android.provider.MediaStore

class GalleryImageFile(data: Intent, contentResolver: ContentResolver) {

    val absolutePath: String?

    init {
        var path: String? = null
        val uri = data.data
        val filePathColumns = arrayOf(MediaStore.Images.Media.DATA)
        // A null or empty cursor, or one without the DATA column, leaves absolutePath null.
        // Otherwise only the first row's DATA value is read, and the cursor is closed afterwards.
        val cursor = contentResolver.query(uri, filePathColumns, null, null, null)
        cursor?.run {
            val columnIndex = this.getColumnIndex(filePathColumns[0])
            if (this.moveToFirst() && columnIndex >= 0) {
                path = this.getString(columnIndex)
            }
            this.close()
        }
        absolutePath = path
    }

}
