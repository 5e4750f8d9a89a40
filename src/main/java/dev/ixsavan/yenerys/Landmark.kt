/*
 * Serializable place record; every field but placeId has a default, and steps may be null.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

@Serializable
data class Landmark(
    val placeId: String,
    val instruction: String = "",
    val steps: Int? = null,
    val stepSource: String = "Unknown",
    val traceIndex: Int = 0,
    val indoor: Boolean = false
)
