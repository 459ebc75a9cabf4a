/*
 * Builds a timestamped .jpg file inside a given root folder, creating that folder first if it is
 * absent, and exposes the file, its file Uri and its absolute path.
 */
package com.evnevan.evnevan.common.utils.image

import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraImageFile(rootPath: String) {

    val file: File

    companion object {
        private val DATE_FORMAT = "yyyyMMdd_HHmmss"
        private val JPG = ".jpg"
    }

    val uri: Uri

    val absolutePath: String
    get() = file.absolutePath

    init {
        ensureRootPath(rootPath)
        val fileName = SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(Date())
        // No separator is added, so rootPath must end with one to place the file inside the
        // folder.
        file = File("$rootPath$fileName$JPG")
        uri = Uri.fromFile(file)
    }

    private fun ensureRootPath(rootPath: String) {
        val root = File(rootPath)
        if (!root.exists()) {
            root.mkdir()
        }
    }

}
