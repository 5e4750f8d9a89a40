/*
 * Describes one route as an immutable, serializable record.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated at each construction, so a route built or decoded without id or created
 * gets a fresh newId() value and the current clock time.
 */
@Serializable
data class Route(
    val id: String = newId(),
    val name: String,
    val landmarks: List<Landmark> = emptyList(),
    val trace: List<TracePoint> = emptyList(),
    val ready: Boolean = false,
    val reviewed: Long? = null,
    val revision: Int = 1,
    val parent: String? = null,
    val caution: String = "",
    val unavailable: Boolean = false,
    val created: Long = System.currentTimeMillis(),
    val exploration: Boolean = false,
    val shared: List<SharedLink> = emptyList(),
)
