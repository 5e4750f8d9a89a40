/*
 * Holds user settings as one immutable value whose fields all have defaults, so decoding input
 * that lacks a field fills in that field's default.
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

/**
 * Every property is a val, so settings change through copy().
 */
@Serializable
data class Preferences(
    val mode: String = "Essential",
    val output: String = "Speech and haptics",
    val units: String = "Walking steps",
    val rate: Float = 1.0f,
    val pitch: Float = 1.0f,
    val stepLength: Double = 0.70,
    val carrying: String = "Hand",
    val warnings: Boolean = true,
    val dark: Boolean = false,
    val contact: String = "",
    val retentionDays: Int = 30,
    val onboarded: Boolean = false,
    val onlineWeather: Boolean = false,
    val detailInterval: Int = 60,
    val reservePercent: Int = 20,
)
