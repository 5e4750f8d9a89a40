/*
 * Serializable record pairing a fix with a step count and gap flag.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

/**
 * When steps or gap are absent, decoding uses 0 and false.
 */
@Serializable
data class TracePoint(
    val fix: Fix,
    val steps: Long = 0,
    val gap: Boolean = false,
)
