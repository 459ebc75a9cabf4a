/*
 * A track record where file, icon and category may be null, but id and title may not.
 */
package com.evnevan.evnevan.model

import java.io.Serializable

data class MusicTrack(
        val objectId: String,
        val file: String?,
        val title: String,
        val icon: String?,
        val category: String?
): Serializable
