/*
 * Serializable record of one route session, with id from newId().
 */
package dev.ixsavan.yenerys

import kotlinx.serialization.Serializable

@Serializable
data class History(val id: String = newId(), val routeName: String, val started: Long, val ended: Long, val confirmedArrival: Boolean, val note: String = "")
