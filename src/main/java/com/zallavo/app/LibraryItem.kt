/*
 * A saved library entry: type plus id identifies it, and updatedAt defaults to creation time.
 */
package com.zallavo.app

data class LibraryItem(
    val id: String,
    val type: String,
    val name: String,
    val image: String?,
    val extension: String = "",
    val subtitle: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
