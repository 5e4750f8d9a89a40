/*
 * Immutable snapshot of position, sensor, speech and battery readings; its defaults describe the
 * idle start, with no fix, zero steps and tracking off.
 */
package dev.ixsavan.yenerys

data class LiveState(
    val fix: Fix? = null,
    val quality: String = "Position uncertain",
    val message: String = "Ready when you are.",
    val sensorSteps: Long = 0,
    val heading: Float? = null,
    val pressure: Float? = null,
    val tracking: Boolean = false,
    val speech: String = "Initializing speech",
    val battery: Int = 100,
    val stepsAvailable: Boolean = false
)
