package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

/**
 * The saved library, and the backup format. Preferences travel only in exported backups.
 */
@Serializable
data class Archive(
    val version: Int = 1,
    val places: List<Place> = emptyList(),
    val routes: List<Route> = emptyList(),
    val history: List<History> = emptyList(),
    val preferences: Preferences? = null,
)
