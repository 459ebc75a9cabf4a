/*
 * A device record: token, optional device id, OS name and version, and expiration kept as a
 * string.
 */
package com.evnevan.evnevan.model

import java.io.Serializable

data class User(
        val deviceToken: String,
        val deviceId: String?,
        val os: String,
        val osVersion: String,
        val expiration: String
): Serializable
