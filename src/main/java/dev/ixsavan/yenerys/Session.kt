package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, so absent timestamps take the decoding time. steps
 * minus anchorSteps counts steps since the landmark: 1250 and 1000 give 250.
 */
@Serializable
data class Session(
    val routeId: String, // Route being travelled.
    val state: JourneyState, // Current journey state.
    val recording: Boolean = false, // Whether recording is enabled.
    val index: Int = 0, // Current landmark segment in traversal order.
    val confirmedAt: Long = System.currentTimeMillis(), // Time of the last landmark confirmation.
    val started: Long = System.currentTimeMillis(), // Journey start time.
    val steps: Long = 0, // Latest cumulative step-counter value.
    val anchorSteps: Long = 0, // Step-counter origin at the current landmark.
    val previous: JourneyState = JourneyState.Following, // State to restore after an interruption.
    val interrupted: Boolean = false, // Whether the journey is currently interrupted.
)
