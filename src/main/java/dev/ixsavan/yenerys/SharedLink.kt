/*
 * Serializable value mapping a start–end span of a source route revision onto a local span.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

@Serializable
data class SharedLink(
    val sourceRouteId: String,
    val sourceRevision: Int,
    val sourceStart: Int,
    val sourceEnd: Int,
    val localStart: Int,
    val localEnd: Int,
)
