package com.evnevan.evnevan.common.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.support.v4.content.FileProvider

class EvneVanFileProvider : FileProvider() {

    companion object {
        fun getRealPathFromURI(context: Context, uri: Uri): String {
            // Fallback when the resolver has no cursor or the lookup throws.
            val originalUri: String = uri.path

            var path: String = originalUri
            try {
                val cursor: Cursor = context.contentResolver.query(uri, null, null, null, null) ?: return originalUri
                cursor.use {
                    cursor.moveToFirst()
                    // Throws when there is no row or no "_data" column; the catch keeps the uri
                    // path, and the cursor is closed either way.
                    path = cursor.getString(cursor.getColumnIndex("_data"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return path
        }
    }
}
