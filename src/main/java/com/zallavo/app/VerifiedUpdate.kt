/*
 * Pairs a file with its Long version code as one value.
 */
package com.zallavo.app

import java.io.File

/**
 * Equality compares both file and version code.
 */
data class VerifiedUpdate(
    val file: File,
    val versionCode: Long
)
