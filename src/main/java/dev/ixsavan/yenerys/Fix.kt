/*
 * Serializable location sample; elapsed defaults to 0 when absent from input.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

@Serializable
data class Fix(
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val time: Long,
    val elapsed: Long = 0
)
