/*
 * Defines the serializable journey phases, from idle through recording and guidance to arrival and
 * end.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

@Serializable enum class JourneyState { Idle, Preparing, Recording, Exploring, Following, Crossing, Paused, Uncertain, Departure, Recovery, NearDestination, Arrived, Ended }
