/*
 * A song with file, icon, two names, owner and order; its categories list may be null.
 */
package com.evnevan.evnevan.model

import java.io.Serializable

data class Song(
        val objectId: String,
        val file: String,
        val icon: String,
        val nameDefault: String,
        val nameEN: String,
        val ownerId: String,
        val order: Int,
        val categories: ArrayList<Category>?
): Serializable
