/*
 * Holds one saved place as an immutable record where only name is required; every other property
 * has a default, so the id and the captured time are filled in at construction.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

/**
 * With default Json settings, properties still at their defaults are left out when encoding and
 * restored from these defaults when decoding.
 */
@Serializable
data class Place(
    val id: String = newId(),
    val name: String,
    val category: String = "Checkpoint",
    val hint: String = "",
    val aliases: String = "",
    val building: String = "",
    val floor: String = "",
    val fix: Fix? = null,
    val captured: Long = System.currentTimeMillis(),
    val favorite: Boolean = false,
    val source: String = "Personal recording",
    val reviewDate: String = "",
    val marker: String = "",
    val captureRouteId: String? = null,
    val captureSteps: Long? = null,
    val captureTraceIndex: Int = 0,
    val voiceNote: String = ""
)
