/*
 * Null and blank checks on strings that first trim every char at or below a space.
 */
package com.evnevan.evnevan.common.utils

object StringUtils {
    fun containsHttp(string: String): Boolean =
        !isEmpty(string) && (string.contains("http:") || string.contains("https:"))

    fun isEmpty(string: String?): Boolean =
        string == null || string.trim { it <= ' ' } == ""

    /**
     * Matches the literal text "null", for example " null ".
     */
    fun isNull(string: String?): Boolean =
        string == null || string.trim { it <= ' ' } == "null"
}
