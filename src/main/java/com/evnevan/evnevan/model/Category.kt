/*
 * A category with default and English names, an owner id and a sort order; serializable.
 */
package com.evnevan.evnevan.model

import java.io.Serializable

data class Category(
    val objectId: String,
    val icon: String,
    val nameDefault: String,
    val nameEN: String,
    val ownerId: String,
    val order: Int
): Serializable
